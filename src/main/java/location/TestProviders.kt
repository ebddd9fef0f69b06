/*
 * Lets TestProviderLocations install, remove and publish to providers by name without using
 * LocationManager directly.
 */
package location

import android.location.Location

/**
 * 系統測試定位來源的抽象：安裝、移除 test provider 並對其 publish 位置。
 */
interface TestProviders {
    /** 要安裝與 publish 的 test-provider 名稱。 */
    val names: List<String>
    fun install(name: String)
    fun remove(name: String)
    fun publish(name: String, location: Location)
}
