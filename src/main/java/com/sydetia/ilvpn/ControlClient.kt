/*
 * Runs one VPN session in a coroutine: run() opens and protects a socket to the chosen server,
 * builds the tun interface with the stored DNS pair and allowed packages, then reads until the
 * server closes. kill() tears down the socket, interface and job; given a failure, it waits on the
 * control job and then either relaunches run() after a toast and a delay or stops the service. The
 * socket, interface and jobControl fields are shared by both, so kill() can unblock and cancel
 * whatever run() left open.
 */
package com.sydetia.ilvpn

import android.os.ParcelFileDescriptor
import android.widget.Toast
import androidx.preference.PreferenceManager
import java.io.EOFException
import java.net.InetAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Holds one session with the chosen server; the SSTP/PPP negotiation is not part of this client
class ControlClient(private val vpnService: SstpVpnService) {
    private val prefs = PreferenceManager.getDefaultSharedPreferences(vpnService.applicationContext)
    private val reconnectionSettings = ReconnectionSettings(prefs)
    /**
     * SupervisorJob keeps the scope alive after the session job fails, so kill() can still launch
     * its retry coroutine in it; the IO dispatcher suits the blocking socket calls.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + ControlClientExceptionHandler(CoroutineExceptionHandler, this)
    )
    private var socket: Socket? = null
    private var vpnInterface: ParcelFileDescriptor? = null

    var jobControl: Job? = null
    var isClosing = false

    fun isAllJobCompleted() = jobControl?.isCompleted ?: true

    fun run() {
        isClosing = false
        jobControl = scope.launch {
            // A resolved ipaddr wins over the HOST preference; a PORT that is empty or not numeric
            // throws NumberFormatException and fails the job.
            val session = Socket(ipaddr.ifEmpty { prefs.getString("HOST", "").toString() }, prefs.getString("PORT", "").toString().toInt())
            socket = session
            // Protected so the session's own packets bypass the tunnel it creates.
            vpnService.protect(session)
            val builder = vpnService.Builder()
                .setMtu(DEFAULT_MTU)
                .addDnsServer(InetAddress.getByName(setupdns1))
                .addDnsServer(InetAddress.getByName(setupdns2))
            // APPS holds package names each ended by ↓, so "a↓b↓" splits into a, b and an empty
            // piece, which is skipped.
            for (app in prefs.getString("APPS", "").toString().split("↓")) {
                if (app != "") {
                    builder.addAllowedApplication(app)
                }
            }
            vpnInterface = builder.establish()
            reconnectionSettings.resetCount()

            val buffer = ByteArray(CONTROL_BUFFER_SIZE)
            // Bytes are read and dropped; read() blocks until data arrives, the stream ends (-1)
            // or kill() closes the socket.
            while (session.getInputStream().read(buffer) >= 0) {
            }
            throw EOFException("The server closed the session")
        }
    }

    // Ends the session; after a failure it tries again while ReconnectionSettings allows, else stops the service
    fun kill(exception: Throwable?) {
        isClosing = true
        // Closing the socket first unblocks the read in run(), which coroutine cancellation alone
        // would not interrupt.
        socket?.close()
        vpnInterface?.close()
        jobControl?.cancel()
        // A null cause is a deliberate stop, so no retry is scheduled.
        if (exception == null) {
            return
        }
        scope.launch {
            ControlClientAwaitControlJob(this@ControlClient).invoke(this)
            if (reconnectionSettings.isRetryable()) {
                reconnectionSettings.consumeCount()
                withContext(Dispatchers.Main) {
                    Toast.makeText(vpnService.applicationContext, reconnectionSettings.generateMessage(), Toast.LENGTH_LONG).show()
                    delay(reconnectionSettings.intervalMillis)
                }
                ControlClientAwaitAllJobs(this@ControlClient).invoke(this)
                run()
            } else {
                withContext(Dispatchers.Main) {
                    vpnService.stopSelf()
                }
            }
        }
    }
}
