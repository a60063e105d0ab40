package server

import android.util.Log
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import net.velvebex.hoodroid.HoodroidApiService

/**
 * The LAN API's server loop: binds [PORT] on the Wi-Fi address and hands each connection to the
 * service's executor, which answers GET /start and GET /status. Closing the socket ends the loop.
 */
class ServerRunnable(
    private val address: InetAddress,
    private val backlog: Int,
    private val service: HoodroidApiService
) : Runnable {

    companion object {
        const val PORT = 8080
        private const val TAG = "ServerRunnable"
    }

    override fun run() {
        val socket = try {
            ServerSocket(PORT, backlog, address)
        } catch (e: IOException) {
            Log.w(TAG, "Could not bind ${address.hostAddress}:$PORT: ${e.message}")
            service.serverStarted.set(false)
            return
        }
        service.serverSocket = socket
        while (service.serverStarted.get()) {
            val client = try { socket.accept() } catch (_: IOException) { break }
            service.executor.execute { handle(client) }
        }
    }

    private fun handle(client: Socket) = client.use {
        val out = client.getOutputStream()
        val path = try { readPath(client) } catch (_: IOException) { null }
        try {
            when (path) {
                null -> HoodroidApiService.writeJsonResponse(out, 400, """{"error":"Bad request"}""")
                "/start" -> service.handleStart(out)
                "/status" -> service.handleStatus(out)
                else -> HoodroidApiService.writeJsonResponse(out, 404, """{"error":"Not found"}""")
            }
        } catch (t: Throwable) {
            Log.w(TAG, "Request failed: ${t.message}")
        }
    }

    // Reads the request line and the headers after it; returns the path, or null when unreadable
    private fun readPath(client: Socket): String? {
        client.soTimeout = 5000
        val reader = BufferedReader(InputStreamReader(client.getInputStream(), Charsets.US_ASCII))
        val parts = (reader.readLine() ?: return null).split(' ')
        while (!reader.readLine().isNullOrEmpty()) { /* headers are not used */ }
        return if (parts.size == 3 && parts[1].startsWith("/")) parts[1].substringBefore('?') else null
    }
}
