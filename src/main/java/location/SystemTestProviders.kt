/*
 * Backs TestProviders with LocationManager test providers for GPS and network, plus fused from API
 * 31.
 */
package location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.location.provider.ProviderProperties
import android.os.Build

/** [TestProviders] 的實體實作；建構時決定 provider 名單。 */
class SystemTestProviders(context: Context) : TestProviders {
    private val manager: LocationManager = context.getSystemService(LocationManager::class.java)
    // fused 只有 12+ 存在
    override val names: List<String> = buildList {
        add(LocationManager.GPS_PROVIDER)
        add(LocationManager.NETWORK_PROVIDER)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) add(LocationManager.FUSED_PROVIDER)
    }

    override fun install(name: String) {
        // 已存在就拆掉重裝。
        remove(name)
        // The arguments declare no network, satellite or cell requirement and no monetary cost.
        // They also declare altitude, speed and bearing support, low power use and fine accuracy.
        manager.addTestProvider(name, false, false, false, false,
            true, true, true, ProviderProperties.POWER_USAGE_LOW, ProviderProperties.ACCURACY_FINE)
        manager.setTestProviderEnabled(name, true)
    }

    override fun remove(name: String) {
        // provider 不存在或沒有權限時忽略。
        try { manager.removeTestProvider(name) } catch (e: IllegalArgumentException) {}
        catch (e: SecurityException) {}
    }

    override fun publish(name: String, location: Location) {
        // Exceptions from setTestProviderLocation propagate, so TestProviderLocations can react
        // when a provider is missing.
        manager.setTestProviderLocation(name, location)
    }
}
