/*
 * Promotes a Service to the foreground with a low-importance, ongoing notification that can open
 * the app through an optional PendingIntent. The channel is created on every call before the
 * notification is built, because the builder takes the channel id.
 */
package location

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.pm.ServiceInfo
import android.os.Build

/**
 * Because the id is fixed, repeated calls from the same service replace one notification rather
 * than adding more.
 */
private const val FOREGROUND_NOTIFICATION_ID = 1

/**
 * 建立通知頻道並以一則常駐通知把 Service 提到 foreground。
 * notification id 是私有常數，跟呼叫端無關。
 */
fun Service.startLocationForeground(
    channelId: String,
    channelName: String,
    title: String,
    text: String,
    openApp: PendingIntent? = null,
) {
    getSystemService(NotificationManager::class.java)
        .createNotificationChannel(
            NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW))
    val notification = Notification.Builder(this, channelId)
        .setSmallIcon(android.R.drawable.ic_menu_mylocation)
        .setContentTitle(title)
        .setContentText(text)
        .setContentIntent(openApp)
        .setOngoing(true)
        .build()
    // API 34 起 startForeground 需帶前景服務型別，這裡用 special use。
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        startForeground(
            FOREGROUND_NOTIFICATION_ID,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
    } else {
        startForeground(FOREGROUND_NOTIFICATION_ID, notification)
    }
}
