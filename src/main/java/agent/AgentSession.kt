/*
 * Runs one line-based exchange over a connection: it sends the greeting with the token, then
 * answers each command line until input ends.
 */
package agent

import location.MockLocationEngine
import java.io.InputStream
import java.io.OutputStream

/**
 * 跟電腦端的一輪對話：握手、收指令、回覆，直到斷線或 [Peer.interrupt] 把輸入打斷。
 *
 * 結束時停掉模擬位置；連線本身由呼叫端負責關閉。
 */
class AgentSession(
    input: InputStream,
    output: OutputStream,
    private val locations: MockLocationEngine,
    private val token: String,
) {
    private val reader = input.bufferedReader()
    private val writer = output.bufferedWriter()

    fun serve() {
        try {
            reply("hello 7 $token")
            while (true) {
                // At end of stream readLine returns null, which returns from serve, and the
                // finally block still stops the mock location.
                reply(Commands.handle(reader.readLine() ?: return, locations))
            }
        } finally {
            locations.stop()
        }
    }

    private fun reply(text: String) {
        writer.write(text)
        writer.write("\n")
        writer.flush()
    }
}
