/*
 * Stand-in for the phone's test location providers: Robolectric's ShadowLocationManager leaves them
 * doing nothing, so this one keeps them, delivers their points and refuses an app that is not the
 * mock location app.
 */
package location

import android.app.AppOpsManager
import android.location.Location
import android.location.LocationManager
import android.os.Process
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLocationManager

@Implements(LocationManager::class)
class ShadowTestProviderManager : ShadowLocationManager() {
    private val testProviders = mutableSetOf<String>()

    /**
     * Unlike Android's LocationManager, the provider's properties are ignored here; only the name
     * is kept.
     */
    @Implementation
    fun addTestProvider(
        name: String, requiresNetwork: Boolean, requiresSatellite: Boolean, requiresCell: Boolean,
        hasMonetaryCost: Boolean, supportsAltitude: Boolean, supportsSpeed: Boolean,
        supportsBearing: Boolean, powerUsageRequirement: Int, accuracy: Int,
    ) {
        checkMockLocationApp()
        testProviders += name
        setProviderEnabled(name, false)  // a new test provider starts disabled
    }

    @Implementation
    fun removeTestProvider(name: String) {
        checkTestProvider(name)
        testProviders -= name
    }

    @Implementation
    fun setTestProviderEnabled(name: String, enabled: Boolean) {
        checkTestProvider(name)
        setProviderEnabled(name, enabled)
    }

    /**
     * Unlike Android, which refuses an incomplete location with IllegalArgumentException, any
     * location is accepted here.
     */
    @Implementation
    fun setTestProviderLocation(name: String, location: Location) {
        checkTestProvider(name)
        simulateLocation(name, location)
    }

    private fun checkTestProvider(name: String) {
        checkMockLocationApp()
        require(name in testProviders) { "Provider \"$name\" unknown" }
    }

    private fun checkMockLocationApp() {
        val app = RuntimeEnvironment.getApplication()
        val mode = app.getSystemService(AppOpsManager::class.java)
            .unsafeCheckOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app.packageName)
        if (mode != AppOpsManager.MODE_ALLOWED) {
            throw SecurityException("${app.packageName} is not the mock location app")
        }
    }
}
