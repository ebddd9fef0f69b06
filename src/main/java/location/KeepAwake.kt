/*
 * Keeps one partial wake lock held while any reason is active, mapping each reason either to a
 * permanent hold or to an elapsedRealtime deadline. Every hold, holdFor and release first updates
 * the map and then calls apply. apply recomputes the lock state from the whole map, so callers
 * never pair acquire with release themselves.
 */
package location

import android.content.Context
import android.os.PowerManager
import android.os.SystemClock

/**
 * 以 reason 管理同一把 wake lock：每個 reason 可永續持住（[hold]）或持住到某個時限（[holdFor]）。
 * 有永續的 reason 就無時限地拿鎖，否則依最晚的時限拿 timed WakeLock；沒有未到期的 reason 即放手。
 *
 * 時限記的是 [SystemClock.elapsedRealtime]，不受壁鐘前後跳影響。
 *
 * 所有公開方法都已同步，可跨執行緒呼叫。
 */
class KeepAwake(private val lock: PowerManager.WakeLock) {

    init {
        lock.setReferenceCounted(false)  // 不做引用計數：acquire/release 不必成對，由 apply() 直接對齊
    }

    // reason → 見 UNTIL_RELEASED（永續 hold）或 elapsedRealtime 絕對到期時間
    private val until = mutableMapOf<String, Long>()

    /** 永續持住到 [release] 放掉這個 reason 為止。 */
    @Synchronized
    fun hold(reason: String) {
        until[reason] = UNTIL_RELEASED
        apply()
    }

    @Synchronized
    fun holdFor(reason: String, ms: Long) {
        until[reason] = SystemClock.elapsedRealtime() + ms
        apply()
    }

    @Synchronized
    fun release(reason: String) {
        until.remove(reason)
        apply()
    }

    private fun apply() {
        // 永續勝過時限、否則以最晚到期為準重抓一次；沒有未到期的 reason 就放手。
        val latest = until.values.maxOrNull()
        val remaining = (latest ?: 0L) - SystemClock.elapsedRealtime()
        when {
            // A permanent reason makes the maximum equal UNTIL_RELEASED, so it outranks every
            // deadline in the map.
            latest == UNTIL_RELEASED -> lock.acquire()
            // Example: deadlines of 5000 and 12000 with now at 4000 give remaining 8000, so the
            // lock is re-acquired with an 8000 ms timeout.
            remaining > 0 -> lock.acquire(remaining)
            else -> lock.release()
        }
    }

    companion object {
        private const val WAKE_LOCK_TAG = "location:awake"

        private const val UNTIL_RELEASED = Long.MAX_VALUE

        /** 以 PARTIAL_WAKE_LOCK 建立一把供模擬定位使用的 wake lock。 */
        fun create(context: Context): KeepAwake {
            val lock = context.getSystemService(PowerManager::class.java)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG)
            return KeepAwake(lock)
        }
    }
}
