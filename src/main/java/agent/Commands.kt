/*
 * Maps one text command to one reply line: ping, set with a latitude and longitude, or clear.
 * Anything else is answered as a bad request.
 */
package agent

import location.MockLocationEngine

/** 怎麼回一行指令，跟接線、執行緒有關的事一律不管，只認字。 */
object Commands {

    fun handle(line: String, locations: MockLocationEngine): String {
        // Splitting on single spaces gives empty parts for doubled spaces, so "set  1 2" fails to
        // parse and gets err bad_request.
        val parts = line.trim().split(' ')
        // Any SecurityException raised while handling, for example from set or stop, becomes err
        // not_allowed instead of ending the session.
        return try {
            when (parts[0]) {
                "ping" -> "pong"
                "set" -> {
                    val lat = parts.getOrNull(1)?.toDoubleOrNull()
                    val lng = parts.getOrNull(2)?.toDoubleOrNull()
                    if (lat == null || lng == null || lat !in -90.0..90.0 || lng !in -180.0..180.0) {
                        "err bad_request"
                    } else {
                        locations.set(lat, lng)
                        "ok"
                    }
                }
                "clear" -> {
                    locations.stop()
                    "ok"
                }
                else -> "err bad_request"
            }
        } catch (e: SecurityException) {
            "err not_allowed"
        }
    }
}
