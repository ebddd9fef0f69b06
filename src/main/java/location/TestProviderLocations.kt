/*
 * Publishes one fixed coordinate to every test provider and rebroadcasts it every REFRESH_MS on a
 * dedicated handler thread. set, stop, close and the refresh runnable all synchronize on this
 * instance, so last and the providers change under one lock. Each publish extends the wake lock by
 * AWAKE_MS; if the refresh loop ends, the lock lapses on its own, while stop releases it at once.
 * Providers are installed when last is null, which holds at start and after stop.
 */
package location

import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock

/**
 * [MockLocationEngine] 的實作。背景執行緒（refresh）每 [REFRESH_MS] 重新廣播最後一點；
 * 系統 test provider 透過 [TestProviders] 介面存取。
 */
class TestProviderLocations(
    private val providers: TestProviders,
    private val awake: KeepAwake,
) : MockLocationEngine {

    // refresh 用的背景執行緒；close 時 quitSafely。
    private val thread = HandlerThread(REFRESH_THREAD).apply { start() }
    private val handler = Handler(thread.looper)
    private var last: Location? = null

    // 重新 publish 最後一點並排下一輪；last 為 null 或 publish 失敗就停。
    private val refresh = object : Runnable {
        override fun run() {
            synchronized(this@TestProviderLocations) {
                // Returning without reposting ends the loop, and the next set restarts it.
                val point = last ?: return
                try {
                    publish(point.latitude, point.longitude)
                } catch (e: SecurityException) {
                    return
                } catch (e: IllegalArgumentException) {
                    return  // provider 已從系統消失——不繼續輪詢
                }
                handler.postDelayed(this, REFRESH_MS)
            }
        }
    }

    @Synchronized
    override fun set(lat: Double, lon: Double) {
        try {
            // last is null only before the first set and after stop, so providers are installed
            // exactly when none are in place.
            if (last == null) install()
            publish(lat, lon)
        } catch (e: IllegalArgumentException) {
            // test provider 不在系統裡：重裝一次、重播同筆，再失敗就丟 SecurityException。
            reinstallAndPublish(lat, lon)
        }
        // Removing before posting leaves a single pending refresh, so repeated set calls never
        // stack loops.
        handler.removeCallbacks(refresh)
        handler.postDelayed(refresh, REFRESH_MS)
    }

    @Synchronized
    override fun stop() {
        handler.removeCallbacks(refresh)
        last = null
        for (name in providers.names) providers.remove(name)
        awake.release(AWAKE_REASON)
    }

    @Synchronized
    override fun close() {
        stop()
        thread.quitSafely()
    }

    // 對名單上每個 provider 安裝 test provider。
    private fun install() {
        for (name in providers.names) providers.install(name)
    }

    private fun reinstallAndPublish(lat: Double, lon: Double) {
        try {
            install()
            publish(lat, lon)
        } catch (second: IllegalArgumentException) {
            throw SecurityException("重裝後測試定位來源仍不在系統裡", second)
        }
    }

    private fun publish(lat: Double, lon: Double) {
        // 每次 publish 都把 wake lock 延長到 AWAKE_MS 之後；stop() 才放手。
        awake.holdFor(AWAKE_REASON, AWAKE_MS)
        val now = System.currentTimeMillis()
        val previous = last
        val loc = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lon
            accuracy = ACCURACY_M
            time = now
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        // 與上一點不同時依兩點推算方位與速度
        if (previous != null && previous.distanceTo(loc) > 0f) {
            loc.bearing = previous.bearingTo(loc)
            val seconds = (now - previous.time) / 1000f
            if (seconds > 0) loc.speed = previous.distanceTo(loc) / seconds
        }
        for (name in providers.names) {
            // Each provider gets its own copy, so setting the provider name never alters loc,
            // which becomes last.
            providers.publish(name, Location(loc).apply { provider = name })
        }
        last = loc
    }

    companion object {
        const val AWAKE_REASON = "location"

        const val REFRESH_THREAD = "mock-location-refresh"

        const val REFRESH_MS = 1_500L
        const val AWAKE_MS = 10_000L
        const val ACCURACY_M = 3f
    }
}
