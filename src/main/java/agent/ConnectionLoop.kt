/*
 * Decides when the service shuts itself down by tracking start generations. started records the
 * newest startId and token, interrupts any live peer and schedules a one-time check. run serves
 * peers one at a time on another thread. The four fields below are shared by both threads, so
 * every access holds the object lock.
 */
package agent

import location.MockLocationEngine
import java.io.IOException

/**
 * 連線與關閉服務的規則，從接線、執行緒全部抽出來，這裡不碰任何 Android API。
 *
 * 兩件事：
 *  - 服務起來以後要是太久沒人連，就把自己關掉。
 *    每次 start 都是一個世代，只有「這個世代一直沒連上」才算數，連過一次就不算。
 *  - 新的 start 進來會打斷目前的連線，讓 serve() 回來；連線結束時，只有它連上時的世代
 *    仍是最新的才關掉服務，否則繼續等下一條連線。
 */
class ConnectionLoop(
    private val locations: MockLocationEngine,
    /** 只有 [startId] 是最新一次 start 時才關閉服務，並回傳是否真的關閉。 */
    private val stopService: (Int) -> Boolean,
    private val log: (String) -> Unit,
    /** 等過連線的期限之後呼叫一次 check。 */
    private val afterConnectTimeout: (() -> Unit) -> Unit,
) {
    private var latestStart = 0
    private var connectedStart = 0
    private var current: Peer? = null
    private var token = ""

    /** 有新的 start 進來：記下憑證、打斷目前的連線、排好啟動逾時檢查。 */
    fun started(startId: Int, token: String) {
        synchronized(this) {
            latestStart = startId
            this.token = token
            current?.interrupt()
        }
        afterConnectTimeout { stopIfNeverConnected(startId) }
    }

    private fun stopIfNeverConnected(startId: Int) {
        // connectedStart moves only when serve begins, so if start 3 gets no connection before its
        // check, the value differs from 3 and stopping is attempted.
        val neverConnected = synchronized(this) { connectedStart != startId }
        if (neverConnected && stopService(startId)) {
            log("啟動後電腦端沒有連進來，結束服務")
        }
    }

    /**
     * 接連線來服務，丟掉不是從 adb 進來的（[accept] 回 null 代表 socket 本身沒了）。
     * 每條連線服務到斷線後，若服務因此關閉就結束，否則再等下一條。
     */
    fun run(accept: () -> Peer?) {
        while (true) {
            val peer = accept() ?: return
            if (!peer.fromAdb) {
                peer.close()
                continue
            }
            // A peer that connected under generation 3 and ended after start 4 arrived is no
            // longer latest, so stopService declines and the loop waits for the next peer.
            if (stopService(serve(peer))) return
        }
    }

    /** 服務一條連線直到斷開，回傳它連上時的世代，給 [run] 判斷要不要關掉服務。 */
    private fun serve(peer: Peer): Int {
        val (gen, greetedWith) = synchronized(this) {
            current = peer
            connectedStart = latestStart
            connectedStart to token
        }
        try {
            peer.use { AgentSession(peer.input, peer.output, locations, greetedWith).serve() }
            log("電腦端關閉了連線")
        } catch (e: IOException) {
            log("連線中斷：${e.message}")
        } finally {
            synchronized(this) { current = null }
        }
        return gen
    }
}
