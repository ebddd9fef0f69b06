/*
 * Commands: each reply branch, with an engine that records points or refuses like a phone whose
 * mock location app is another.
 */
package agent

import location.MockLocationEngine
import org.junit.Assert.assertEquals
import org.junit.Test

class CommandsTest {
    /**
     * Every point the engine accepted, in order; a refused call throws before anything is added.
     */
    private val points = mutableListOf<Pair<Double, Double>>()
    /**
     * When true, both set and stop throw SecurityException before recording anything.
     */
    private var denied = false
    private val engine = object : MockLocationEngine {
        override fun set(lat: Double, lon: Double) {
            if (denied) throw SecurityException()
            points += lat to lon
        }

        override fun stop() {
            if (denied) throw SecurityException()
        }

        override fun close() {}
    }

    private fun reply(line: String) = Commands.handle(line, engine)

    @Test
    fun pingAndClearAnswer() {
        assertEquals("pong", reply("ping"))
        assertEquals("ok", reply("clear"))
    }

    @Test
    fun setTakesPointsUpToTheLimits() {
        assertEquals("ok", reply("set 90 180"))
        assertEquals("ok", reply("set -90 -180"))
        assertEquals(listOf(90.0 to 180.0, -90.0 to -180.0), points)
    }

    @Test
    fun anythingElseIsABadRequest() {
        val lines = listOf("set 90.1 0", "set -90.1 0", "set 0 180.1", "set 0 -180.1", "set 1", "set a 2",
            "set 1 b", "set  1 2", "", "hello")
        // Each line is also the failure message, so a failing case names itself: out-of-range
        // values, a missing or non-numeric number, a doubled space, an empty line and an unknown
        // word all count as bad requests.
        for (line in lines) assertEquals(line, "err bad_request", reply(line))
        // None of the bad lines may reach the engine.
        assertEquals(emptyList<Pair<Double, Double>>(), points)
    }

    @Test
    fun aSecurityExceptionFromSetOrClearIsNotAllowed() {
        denied = true
        assertEquals("err not_allowed", reply("set 1 2"))
        // close never throws, so clear's not_allowed can only come from a call to set or stop on
        // the denied engine.
        assertEquals("err not_allowed", reply("clear"))
    }
}
