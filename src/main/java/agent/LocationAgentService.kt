/*
 * Hosts the agent as a foreground service. onCreate wires the engine and a ConnectionLoop to
 * stopSelfResult, logging and a main-looper timer, and onStartCommand forwards each start and
 * opens the socket once. onDestroy cancels pending checks and closes the socket, so accept returns
 * null and the loop thread ends.
 */
package agent

import android.app.Service
import android.content.Intent
import android.net.LocalServerSocket
import android.net.LocalSocket
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Process
import android.util.Log
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import location.MockLocationEngine
import location.startLocationForeground

/**
 * 前景服務，開一個以套件名為名的 LocalServerSocket 等電腦端連進來。
 *
 * 只接受 uid 是 adb shell（2000）或 root（0）的連線，其他 uid 一律拒絕。
 *
 * 服務不會自己一直掛著，見 [ConnectionLoop]（逾時沒人連就收）。
 */
class LocationAgentService : Service() {

    private lateinit var locations: MockLocationEngine
    private lateinit var connections: ConnectionLoop
    private var server: LocalServerSocket? = null
    private val deadlines = Handler(Looper.getMainLooper())

    override fun onCreate() {
        super.onCreate()
        locations = MockLocationEngine.create(this)
        connections = ConnectionLoop(
            locations,
            ::stopSelfResult,
            { Log.i(TAG, it) },
            { check -> deadlines.postDelayed({ check() }, IDLE_TIMEOUT_MS.toLong()) },
        )
        startLocationForeground(
            CHANNEL_ID,
            getString(R.string.channel_name),
            getString(R.string.notification_title),
            getString(R.string.notification_text),
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every start is reported before the socket logic, so a repeat start interrupts the
        // current peer and gets its own timeout. A missing extra gives an empty token.
        connections.started(startId, intent?.getStringExtra(EXTRA_TOKEN).orEmpty())

        if (server == null) {
            val socket = try {
                LocalServerSocket(packageName)
            } catch (e: IOException) {
                Log.e(TAG, "開不了 socket：${e.message}")
                // When opening fails, server stays null, so a later start tries again.
                stopSelf(startId)
                return START_NOT_STICKY
            }
            server = socket
            Thread({ connections.run { accept(socket) } }, "location-agent").start()
        }
        // 不讓系統在服務被殺之後自動重啟
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        deadlines.removeCallbacksAndMessages(null)
        try {
            server?.close()  // 把還在 accept() 阻塞的執行緒放掉
        } catch (e: IOException) {
        }
        locations.close()
        super.onDestroy()
    }

    /** 下一條連進來的連線；accept 失敗（例如 socket 已關閉）才回 null。 */
    private fun accept(socket: LocalServerSocket): Peer? {
        val local = try {
            socket.accept()
        } catch (e: IOException) {
            return null
        }
        // 讀取逾時，免得對方不說話時一直卡著
        local.soTimeout = IDLE_TIMEOUT_MS
        return AdbPeer(local)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private class AdbPeer(private val socket: LocalSocket) : Peer {
        override val fromAdb
            get() = try {
                // If the peer credentials cannot be read, the connection counts as not from adb,
                // and run closes it.
                val uid = socket.peerCredentials.uid
                isAdb(uid).also { if (!it) Log.w(TAG, "拒絕來自 uid $uid 的連線") }
            } catch (e: IOException) {
                false
            }
        override val input: InputStream get() = socket.inputStream
        override val output: OutputStream get() = socket.outputStream
        override fun interrupt() {
            try {
                // The blocked readLine then sees end of stream, so the session returns normally
                // and use closes the socket.
                socket.shutdownInput()
            } catch (e: IOException) {
            }
        }
        override fun close() = socket.close()
    }

    companion object {
        const val TAG = "LocationAgent"
        const val CHANNEL_ID = "location"

        /** 電腦端把憑證放這個 extra 帶進來，握手時回給電腦端。 */
        const val EXTRA_TOKEN = "token"

        /** 啟動後等待連線的上限，也是連線讀取的逾時。 */
        const val IDLE_TIMEOUT_MS = 15_000

        /** uid 2000 = adb shell；0 = root。 */
        fun isAdb(uid: Int) = uid == Process.SHELL_UID || uid == Process.ROOT_UID
    }
}
