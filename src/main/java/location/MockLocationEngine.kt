/*
 * Declares the mock location contract: set pins a coordinate, stop tears the providers down, and
 * close ends the engine. create wires system test providers and a wake lock into
 * TestProviderLocations.
 */
package location

import android.content.Context

/**
 * 鎖定座標的模擬定位來源。建構後保持閒置，第一次 [set] 才裝 test provider；之後每個 update
 * 對每個 provider publish。另有私有週期重新廣播最後一點。
 */
interface MockLocationEngine : AutoCloseable {
    /** 鎖定到 [lat]/[lon] 並持續 publish；第一次呼叫會裝 test provider。 */
    fun set(lat: Double, lon: Double)
    /** 停止 publish，移除所有 test provider 並放掉 wake lock。 */
    fun stop()

    override fun close()

    companion object {
        fun create(context: Context, awake: KeepAwake = KeepAwake.create(context)): MockLocationEngine {
            return TestProviderLocations(SystemTestProviders(context), awake)
        }
    }
}
