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
    private val providers = listOf(
        LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER)
    private lateinit var controller: ServiceController<LocationAgentService>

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
        val notification = shadowOf(controller.get()).lastForegroundNotification
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel("location")
        assertEquals("location", notification.channelId)
        assertEquals(app.getString(R.string.channel_name), channel.name)
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.importance)
        assertEquals(app.getString(R.string.notification_title), notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.notification_text), notification.extras.getString(Notification.EXTRA_TEXT))
    }
}
