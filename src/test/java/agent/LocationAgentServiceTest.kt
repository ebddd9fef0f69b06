/*
 * The jobs through LocationAgentService as the program joins it, with a client on the abstract
 * socket playing the computer.
 */
package agent

import android.app.AppOpsManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Process
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.newsclub.net.unix.AFUNIXSocket
import org.newsclub.net.unix.AFUNIXSocketAddress
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class LocationAgentServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val locationManager = app.getSystemService(LocationManager::class.java)
    /**
     * Each of these must be an enabled test provider after set, and must be gone after clear or
     * after the connection ends.
     */
    private val providers = listOf(
        LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER)
    private lateinit var controller: ServiceController<LocationAgentService>

    /**
     * A null token leaves the extra out, and the greeting then carries an empty token.
     */
    private fun start(token: String? = "T") {
        val intent = Intent(app, LocationAgentService::class.java)
        token?.let { intent.putExtra(LocationAgentService.EXTRA_TOKEN, it) }
        controller = Robolectric.buildService(LocationAgentService::class.java, intent).create().startCommand(0, 1)
    }

    @After
    fun destroy() {
        controller.destroy()
    }

    @Test
    fun startGoesForegroundOnTheLocationChannel() {
        start()
        // Robolectric's shadow keeps the notification that was last passed to startForeground.
        val notification = shadowOf(controller.get()).lastForegroundNotification
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel("location")
        assertEquals("location", notification.channelId)
        assertEquals(app.getString(R.string.channel_name), channel.name)
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.importance)
        assertEquals(app.getString(R.string.notification_title), notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.notification_text), notification.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun greetingCarriesTheTokenOrNone() {
        start(null)
        // With no token the greeting still ends in a space after the number.
        Computer().use { assertEquals("hello 7 ", it.greeting) }
        // The first service has to be destroyed here, because the second start replaces controller
        // and @After destroys only that one.
        controller.destroy()
        start("T")
        Computer().use { assertEquals("hello 7 T", it.greeting) }
    }

    @Test
    fun pingIsAnsweredWithPong() {
        start()
        Computer().use { assertEquals("pong", it.ask("ping")) }
    }

    @Test
    fun setFeedsEveryTestProviderAndResendsItWhileAwake() {
        start()
        Computer().use { computer ->
            assertEquals("ok", computer.ask("set 25.033 121.5654"))
            for (name in providers) {
                assertTrue(locationManager.isProviderEnabled(name))
                val fix = locationManager.getLastKnownLocation(name)!!
                assertEquals(25.033, fix.latitude, 0.0)
                assertEquals(121.5654, fix.longitude, 0.0)
                // Each provider's fix must have an accuracy of exactly 3 m.
                assertEquals(3f, fix.accuracy)
            }
            // The elapsed-realtime stamp of the first gps fix, so a re-sent fix can be told apart
            // from it.
            val sent = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)!!.elapsedRealtimeNanos
            // Letting 1.5 s pass must bring at least one re-send; it runs on the re-send thread,
            // so the check polls rather than asserting at once.
            ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS)
            eventually { locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)!!.elapsedRealtimeNanos > sent }
            // While a point is being re-sent, the wake lock stays held.
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        }
    }

    @Test
    fun clearRemovesTheTestProvidersAndReleasesTheWakeLock() {
        start()
        Computer().use { computer ->
            computer.ask("set 1 2")
            assertEquals("ok", computer.ask("clear"))
            // After clear every provider is gone, so publishing to any of them throws.
            assertProvidersRemoved()
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        }
    }

    @Test
    fun badRequestsAndADeniedMockLocationAreAnsweredAndTheSessionGoesOn() {
        start()
        Computer().use { computer ->
            assertEquals("err bad_request", computer.ask("set 91 0"))
            // Switching the mock-location op to errored makes the LocationManager shadow throw
            // SecurityException, which the service must answer with not_allowed.
            shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
                AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
            assertEquals("err not_allowed", computer.ask("set 1 2"))
            // The session survives both errors and still answers.
            assertEquals("pong", computer.ask("ping"))
        }
    }

    @Test
    fun theEndOfTheConnectionClearsAndStopsTheService() {
        start()
        // Closing the client ends the connection; the service then clears and stops itself away
        // from the test thread, so the check polls.
        Computer().use { it.ask("set 1 2") }
        eventually { shadowOf(controller.get()).isStoppedBySelf }
        assertProvidersRemoved()
    }

    @Test
    fun noConnectionWithin15SecondsStopsTheService() {
        start()
        // The idle check is due at 15 s: 14 999 ms is one short, and one more millisecond reaches
        // it.
        ShadowLooper.idleMainLooper(14_999, TimeUnit.MILLISECONDS)
        assertFalse(shadowOf(controller.get()).isStoppedBySelf)
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }

    private fun assertProvidersRemoved() {
        for (name in providers) {
            // Setting a location on a removed test provider throws IllegalArgumentException, so
            // each throw proves that provider was removed.
            assertThrows(IllegalArgumentException::class.java) {
                locationManager.setTestProviderLocation(name, Location(name))
            }
        }
    }

    /**
     * Polls check every 10 ms and fails the test if 5 s pass without it becoming true.
     */
    private fun eventually(check: () -> Boolean) {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5)
        while (!check()) {
            assertTrue(System.nanoTime() < deadline)
            Thread.sleep(10)
        }
    }

    /** The computer's side: a client of the abstract socket. */
    private class Computer : AutoCloseable {
        /**
         * Connects to the abstract name the service binds; the 5 s read timeout turns a missing
         * reply into a failure instead of a hang.
         */
        private val socket = AFUNIXSocket.connectTo(AFUNIXSocketAddress.inAbstractNamespace("com.example.agent"))
            .apply { soTimeout = 5000 }
        private val reader = socket.inputStream.bufferedReader()
        /**
         * The service writes its greeting first, so it is read on connecting, before any ask.
         */
        val greeting: String = reader.readLine()

        /**
         * Sends one request line and reads exactly one reply line.
         */
        fun ask(line: String): String {
            socket.outputStream.write("$line\n".toByteArray())
            return reader.readLine()
        }

        override fun close() = socket.close()
    }
}
