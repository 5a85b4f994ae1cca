// Stand-in for the SSTP server the client connects to: a TCP listener on loopback (sstp.example:4433 in the
// stand-in's server data) that accepts sessions, can drop them and can stop listening.
package vpnapi

import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

object VpnServer {
    const val PORT = 4433

    private var listener: ServerSocket? = null
    private val sessions = CopyOnWriteArrayList<Socket>()

    @Volatile
    var acceptedSessions = 0
        private set

    @Synchronized
    fun start() {
        if (listener != null) return
        val socket = ServerSocket(PORT, 50, InetAddress.getLoopbackAddress())
        listener = socket
        thread(isDaemon = true) {
            try {
                while (true) {
                    sessions.add(socket.accept())
                    acceptedSessions++
                }
            } catch (e: Exception) {
            }
        }
    }

    fun dropSessions() {
        sessions.forEach { it.close() }
        sessions.clear()
    }

    @Synchronized
    fun stop() {
        listener?.close()
        listener = null
        dropSessions()
    }
}
