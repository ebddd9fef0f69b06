/*
 * ConnectionLoop's rules with an Android-like stopService, true only for the latest start, and
 * peers whose input ends at once.
 */
package agent

import java.io.ByteArrayOutputStream
import java.io.InputStream
import location.MockLocationEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.Timeout

class ConnectionLoopTest {
    @get:Rule
    val timeout: Timeout = Timeout.seconds(5)

    /**
     * The start id that the stopService lambda treats as current; start() moves it before calling
     * loop.started.
     */
    private var latest = 0
    /**
     * Every start id that stopService was asked to stop, in call order.
     */
    private val stops = mutableListOf<Int>()
    /**
     * Idle checks handed to the scheduler, kept so a test can fire them by hand instead of
     * waiting.
     */
    private val checks = mutableListOf<() -> Unit>()
    private val engine = object : MockLocationEngine {
        override fun set(lat: Double, lon: Double) {}
        override fun stop() {}
        override fun close() {}
    }
    /**
     * The second argument records the id and answers true only for the latest start, the third
     * does nothing, and the fourth only stores each idle check.
     */
    private val loop = ConnectionLoop(engine, { stops += it; it == latest }, {}, { checks += it })

    private fun start(startId: Int, token: String) {
        latest = startId
        loop.started(startId, token)
    }

    private fun peers(vararg peers: Peer): () -> Peer? {
        // Peers come out in the given order; once they run out, accept gives null.
        val waiting = ArrayDeque(peers.toList())
        return { waiting.removeFirstOrNull() }
    }

    private class FakePeer(
        override val fromAdb: Boolean = true,
        override val input: InputStream = InputStream.nullInputStream(),
    ) : Peer {
        override val output = ByteArrayOutputStream()
        var interrupted = false
        var closed = false
        override fun interrupt() {
            interrupted = true
        }
        override fun close() {
            closed = true
        }
    }

    @Test
    fun theIdleCheckStopsOnlyAStartThatNeverConnected() {
        start(1, "T")
        // Start 1 never got a peer, so its check stops it.
        checks[0]()
        assertEquals(listOf(1), stops)
        start(2, "T")
        loop.run(peers(FakePeer()))
        // Start 2 did connect, so this check must leave stops at one entry per start.
        checks[1]()
        assertEquals(listOf(1, 2), stops)
    }

    @Test
    fun aNewStartInterruptsThePeerAndTheLoopServesTheNextWithTheNewToken() {
        start(1, "T")
        val first = FakePeer(input = object : InputStream() {
            override fun read(): Int {
                // The first read moves the service to start 2 with token U in the middle of the
                // session, then ends the input; the guard keeps later reads from starting again.
                if (latest == 1) start(2, "U")
                return -1
            }
        })
        val second = FakePeer()
        loop.run(peers(first, second))
        // started(2) must interrupt the peer being served.
        assertTrue(first.interrupted)
        assertEquals("hello 7 T\n", first.output.toString())
        // Each peer's greeting carries the token that was current when it was served.
        assertEquals("hello 7 U\n", second.output.toString())
        // stopService is asked once for each start, in start order.
        assertEquals(listOf(1, 2), stops)
    }

    @Test
    fun onlyAdbShellOrRootIsServed() {
        // isAdb accepts uid 2000 and 0 and refuses an app uid such as 10123.
        assertTrue(LocationAgentService.isAdb(2000) && LocationAgentService.isAdb(0))
        assertFalse(LocationAgentService.isAdb(10123))
        start(1, "T")
        val stranger = FakePeer(fromAdb = false)
        val adb = FakePeer()
        loop.run(peers(stranger, adb))
        // A peer not from adb is closed with no greeting written, and the loop goes on to the next
        // peer.
        assertTrue(stranger.closed)
        assertEquals("", stranger.output.toString())
        assertEquals("hello 7 T\n", adb.output.toString())
    }

    @Test
    fun theLoopEndsWhenAcceptGivesNothing() {
        loop.run(peers())
        // With no start and no peer, nothing is stopped.
        assertEquals(emptyList<Int>(), stops)
    }
}
