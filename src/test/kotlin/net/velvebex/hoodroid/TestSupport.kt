/*
 * Provides helpers for Robolectric tests: a loop that pumps the main looper until a condition
 * holds, a reader for service intents the app started, a loopback socket server that answers one
 * request per connection, and a depth-first search of a view tree by text. waitFor and
 * FakeMinerApi are meant to be used together: code under test talks to the fake server from
 * another thread and posts its result to the main looper, which waitFor keeps draining. ADDRESS
 * and POOL are fixture values shared by the tests in this package.
 */
package net.velvebex.hoodroid

import android.content.Intent
import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

const val ADDRESS = "hoosat:qrf4wtp9vt2fzs4f7g2lhtlucjr78anq87w0ga2047fjjz4vn9hk5890c563f"
const val POOL = "stratum+tcp://eu.mining4people.com:3390"

/** Runs the main looper until [done] holds, for work that other threads post to it. */
fun waitFor(what: String, done: () -> Boolean) {
    // The deadline is 10 seconds of wall time; each pass drains the main looper before checking,
    // so results posted by other threads are seen.
    val deadline = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        // The short sleep leaves time for background threads to post more work before the next
        // idle.
        Thread.sleep(10)
    }
    // fail throws an AssertionError, so the caller's test stops here.
    fail("timed out waiting for $what")
}

/** The next service intent the app started for [service], skipping the others; null when none. */
fun nextStartedService(service: Class<*>): Intent? {
    val app = shadowOf(RuntimeEnvironment.getApplication())
    while (true) {
        // Each call takes the intent off Robolectric's queue, so intents for other services
        // skipped here are gone for later calls.
        val intent = app.nextStartedService ?: return null
        if (intent.component?.className == service.name) return intent
    }
}

/**
 * A fake of the miner's API on 127.0.0.1:4048: each connection sends one request, and [reply]
 * answers it (null closes the connection without a reply).
 */
class FakeMinerApi(private val reply: (String) -> String?) : AutoCloseable {
    /**
     * Binding to the fixed port throws if a previous fake on 4048 was not closed.
     */
    private val server = ServerSocket(4048, 10, InetAddress.getByName("127.0.0.1"))

    private val acceptor = thread(isDaemon = true) {
        while (!server.isClosed) {
            // Once close() shuts the socket, accept() throws and the loop ends.
            val client = try { server.accept() } catch (_: Exception) { break }
            // A failure in one connection, including a timeout or an exception from reply, is
            // swallowed so the acceptor keeps serving.
            runCatching {
                client.use {
                    // A client that connects but sends nothing makes read() give up after 2 s.
                    it.soTimeout = 2000
                    val buf = ByteArray(1024)
                    // Only what a single read returns, at most 1024 bytes, is passed to reply; n
                    // is -1 or 0 when nothing came, and then no answer is written.
                    val n = it.getInputStream().read(buf)
                    val answer = if (n > 0) reply(String(buf, 0, n, Charsets.US_ASCII)) else null
                    if (answer != null) it.getOutputStream().write(answer.toByteArray(Charsets.US_ASCII))
                }
            }
        }
    }

    // The port is free again only once the accepting thread has left accept()
    override fun close() {
        server.close()
        acceptor.join()
    }
}

/** The view below this one that shows [text]. */
@Suppress("UNCHECKED_CAST")
fun <T : android.view.View> android.view.View.withText(text: String): T {
    if (this is android.widget.TextView && this.text.toString() == text) return this as T
    if (this is android.view.ViewGroup) {
        // The return inside runCatching ends the search at the first match in depth-first order; a
        // child subtree without the text throws, the exception is swallowed and the next child is
        // tried.
        for (i in 0 until childCount) runCatching { return getChildAt(i).withText(text) }
    }
    // A ViewGroup whose children all failed also ends here, which lets its parent move on to the
    // next sibling.
    throw NoSuchElementException(text)
}
