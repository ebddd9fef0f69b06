/*
 * Lets ConnectionLoop filter, serve and interrupt a connection without touching Android sockets.
 */
package agent

import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream

/** 一條進來的連線，[interrupt] 要讓正在 [input] 上等待的讀取結束。 */
interface Peer : Closeable {
    val fromAdb: Boolean
    val input: InputStream
    val output: OutputStream
    fun interrupt()
}
