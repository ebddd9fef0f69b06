/*
 * TestProviderLocations' rules with providers that record what they get and can go missing, and
 * KeepAwake's on Robolectric's wake lock.
 */
package location

import android.location.Location
import android.os.HandlerThread
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class TestProviderLocationsTest {
    /**
     * Records every call; while misses is positive, publish throws IllegalArgumentException as a
     * missing provider would.
     */
    private val providers = object : TestProviders {
        override val names = listOf("gps", "network")
        val installed = mutableListOf<String>()
        val removed = mutableListOf<String>()
        val published = mutableListOf<Location>()
        var misses = 0

        override fun install(name: String) {
            installed += name
        }

        override fun remove(name: String) {
            removed += name
        }

        override fun publish(name: String, location: Location) {
            // The test comes before the decrement: with misses = 1 one publish throws, misses
            // becomes 0, and the next publish succeeds.
            if (misses-- > 0) throw IllegalArgumentException(name)
            published += location
        }
    }
    private val awake = KeepAwake.create(RuntimeEnvironment.getApplication())
    /**
     * Read straight after KeepAwake.create, so this is the lock it just made.
     */
    private val lock = ShadowPowerManager.getLatestWakeLock()
    private val earlier = refreshThreads()
    private val engine = TestProviderLocations(providers, awake)
    /**
     * The re-send thread is the only thread with that name that appeared while the engine was
     * built; single() fails if there were none or several.
     */
    private val refresh = (refreshThreads() - earlier).single() as HandlerThread

    private fun refreshThreads() =
        Thread.getAllStackTraces().keys.filter { it.name == TestProviderLocations.REFRESH_THREAD }.toSet()

    @After
    fun close() = engine.close()

    /** Lets [ms] pass and waits for the re-send thread to catch up. */
    private fun pass(ms: Long) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
        // The re-send thread has its own looper, so it is idled too, letting the work due after
        // the main-looper time advance run there.
        shadowOf(refresh.looper).idle()
    }

    @Test
    fun theFirstSetInstallsEachProviderOnce() {
        engine.set(1.0, 2.0)
        engine.set(3.0, 4.0)
        // Providers are installed only on the first set, once per name, while every set publishes
        // to both names in order.
        assertEquals(listOf("gps", "network"), providers.installed)
        assertEquals(listOf("gps", "network", "gps", "network"), providers.published.map { it.provider })
    }

    @Test
    fun aMissingProviderIsReinstalledOnceThenRefused() {
        engine.set(1.0, 2.0)
        providers.misses = 1
        engine.set(3.0, 4.0)
        // Two installs from the first set plus two more after the miss give 4, and the retried
        // publish carries the new point.
        assertEquals(4, providers.installed.size)
        assertEquals(3.0, providers.published.last().latitude, 0.0)
        providers.misses = 2
        // With two misses, the publish after reinstalling fails as well, and the engine then
        // throws SecurityException.
        assertThrows(SecurityException::class.java) { engine.set(5.0, 6.0) }
    }

    @Test
    fun bearingAndSpeedFollowFromThePreviousPoint() {
        engine.set(0.0, 0.0)
        val from = providers.published.last()
        Thread.sleep(100)  // the fixes carry the wall clock's time
        engine.set(0.0, 0.001)
        val to = providers.published.last()
        // Expected speed is metres moved over seconds between the fixes, about 111 m over roughly
        // 0.1 s, so near 1100 m/s.
        val speed = from.distanceTo(to) / ((to.time - from.time) / 1000f)
        // Moving east along the equator gives a bearing of 90°.
        assertEquals(90f, to.bearing, 0.1f)
        assertEquals(speed, to.speed, speed / 100)
    }

    @Test
    fun thePointIsResentUntilAFailure() {
        engine.set(1.0, 2.0)
        pass(1500)
        pass(1500)
        // Two publishes from set plus two for each pass give 6.
        assertEquals(6, providers.published.size)
        providers.misses = 1
        pass(1500)
        pass(1500)
        // After one failed publish the re-sending stops for good, so two more passes add nothing.
        assertEquals(6, providers.published.size)
    }

    @Test
    fun stopEndsResendingRemovesEveryProviderAndReleasesTheWakeLock() {
        engine.set(1.0, 2.0)
        assertTrue(lock.isHeld)
        engine.stop()
        pass(1500)
        // Only the two publishes from set remain, so nothing was re-sent after stop.
        assertEquals(2, providers.published.size)
        assertEquals(listOf("gps", "network"), providers.removed)
        assertFalse(lock.isHeld)
        engine.close()
        // close must end the re-send thread; join waits up to 1 s for it.
        refresh.join(1000)
        assertFalse(refresh.isAlive)
    }

    @Test
    fun keepAwakeHoldsForThePermanentReasonOrTheLatestDeadline() {
        awake.holdFor("short", 1000)
        awake.holdFor("long", 5000)
        ShadowLooper.idleMainLooper(4999, TimeUnit.MILLISECONDS)
        assertTrue(lock.isHeld)
        ShadowLooper.idleMainLooper(2, TimeUnit.MILLISECONDS)
        // With deadlines of 1000 and 5000 ms the later one wins: the lock is still held at 4999 ms
        // and released by 5001.
        assertFalse(lock.isHeld)
        awake.hold("permanent")
        awake.holdFor("deadline", 1000)
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS)
        assertTrue(lock.isHeld)
        // The permanent hold outlasted the 1000 ms deadline; since that deadline has passed,
        // releasing the permanent hold lets the lock go at once.
        awake.release("permanent")
        assertFalse(lock.isHeld)
    }
}
