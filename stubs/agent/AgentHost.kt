/*
 * The program's start under Robolectric, which plays the phone: starts LocationAgentService with
 * the token extra, prints the notification, the service's log and each gps fix, keeps the main
 * looper's clock on real time, and ends once the service has stopped itself.
 * Run: mvn -B test -Dtest=AgentHost -Dtoken=T
 */
package agent

import android.app.AppOpsManager
import android.app.Notification
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import android.os.Process
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AgentHost {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The phone has this app as its mock location app, as after
        // `adb shell appops set com.example.agent android:mock_location allow`.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        app.getSystemService(LocationManager::class.java).requestLocationUpdates(
            LocationManager.GPS_PROVIDER, 0L, 0f,
            { println("gps ${it.latitude} ${it.longitude} ±${it.accuracy} m") }, Looper.getMainLooper())

        val intent = Intent(app, LocationAgentService::class.java)
        System.getProperty("token")?.let { intent.putExtra(LocationAgentService.EXTRA_TOKEN, it) }
        val controller = Robolectric.buildService(LocationAgentService::class.java, intent).create().startCommand(0, 1)
        val service = shadowOf(controller.get())
        service.lastForegroundNotification.extras.run {
            println("${getString(Notification.EXTRA_TITLE)}: ${getString(Notification.EXTRA_TEXT)}")
        }
        var logged = 0
        while (!service.isStoppedBySelf) {
            Thread.sleep(100)
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            val log = ShadowLog.getLogsForTag(LocationAgentService.TAG)
            log.drop(logged).forEach { println("log ${it.msg}") }
            logged = log.size
        }
        controller.destroy()
    }
}
