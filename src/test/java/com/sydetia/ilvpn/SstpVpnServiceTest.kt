/*
 * Runs the SSTP service against a local TCP listener. Connect and disconnect go through
 * onStartCommand with action intents. The tests watch the listener's accepted-session count to
 * know when a connection has reached it. setUp registers the system services that
 * VpnService.Builder calls, starts the listener, fixes the DNS globals and seeds the host, port
 * and allowed apps. Reconnection tries are followed through their toasts, which nextReconnection
 * reads in order while advancing the main looper's clock.
 */
package com.sydetia.ilvpn

import android.content.Intent
import android.os.Looper
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import vpnapi.VpnServer

@RunWith(RobolectricTestRunner::class)
class SstpVpnServiceTest {
    /**
     * JUnit creates a new test instance for each test, so every test gets its own service.
     */
    private val service = Robolectric.setupService(SstpVpnService::class.java)

    @Before
    fun setUp() {
        startVpnHost()
        VpnServer.start()
        ipaddr = ""
        // The connect test expects exactly these two addresses as the interface's DNS servers.
        setupdns1 = "1.1.1.1"
        setupdns2 = "1.0.0.1"
        // APPS names only this app, which becomes the interface's sole allowed application.
        prefs().edit().putString("HOST", "sstp.example").putString("PORT", "4433").putString("APPS", "com.sydetia.ilvpn↓").commit()
    }

    @After
    fun tearDown() {
        // Disconnects even after a failed test. start returns at once if the listener is still up,
        // and brings it back if a test stopped it.
        service.onStartCommand(Intent(VpnAction.ACTION_DISCONNECT.value), 0, 9)
        VpnServer.start()
    }

    /**
     * Returns the count once it exceeds the given one, meaning a new session reached the listener.
     */
    private fun sessionsAfter(sessions: Int) = waitFor { VpnServer.acceptedSessions.takeIf { it > sessions } }

    /**
     * The count is read before connect is sent, so only a session accepted afterwards ends the
     * wait.
     */
    private fun connect() = sessionsAfter(VpnServer.acceptedSessions.also {
        service.onStartCommand(Intent(VpnAction.ACTION_CONNECT.value), 0, 1)
    })

    /**
     * Holds toast texts in the order they were shown; seen counts how many nextReconnection has
     * returned.
     */
    private val messages = mutableListOf<String>()
    private var seen = 0

    // Notes each toast as it comes; at most one comes per look, as they are a reconnection interval apart
    private fun observe() {
        if (ShadowToast.shownToastCount() > messages.size) messages.add(ShadowToast.getTextOfLatestToast())
    }

    // Waits for the next reconnection message, then lets its interval pass
    private fun nextReconnection(): String {
        // Waits until a toast exists beyond those already returned.
        val message = waitFor { observe(); messages.getOrNull(seen) }
        seen++
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // Catches a toast posted once the interval has run.
        observe()
        return message
    }

    @Test
    fun connectSetsUpTheInterfaceAndDisconnectEndsTheSession() {
        // Cleared first, so the wait below sees only this connection's configuration.
        lastVpnConfig = null
        connect()
        val config = waitFor { lastVpnConfig }
        assertEquals(DEFAULT_MTU, config.mtu)
        assertEquals(listOf("1.1.1.1", "1.0.0.1"), config.dnsServers)
        assertEquals(listOf("com.sydetia.ilvpn"), config.allowedApplications)

        service.onStartCommand(Intent(VpnAction.ACTION_DISCONNECT.value), 0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun aDroppedSessionIsTriedAgainAndComesBack() {
        val sessions = connect()
        VpnServer.dropSessions()
        // The dropped session triggers try 1 of 3, and sessionsAfter confirms that a new session
        // arrived.
        assertEquals("Reconnection will be tried (COUNT: 1/3)", nextReconnection())
        sessionsAfter(sessions)

        // the session that came back reset the count
        VpnServer.dropSessions()
        assertEquals("Reconnection will be tried (COUNT: 1/3)", nextReconnection())
        // One reconnection has already added a session, so the wait now needs more than sessions +
        // 1.
        sessionsAfter(sessions + 1)
        assertFalse(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun theServiceStopsWhenTheTriesRunOut() {
        connect()
        // With the listener closed, every try fails, giving counts 1 to 3 before the service stops
        // itself.
        VpnServer.stop()
        for (count in 1..3) {
            assertEquals("Reconnection will be tried (COUNT: $count/3)", nextReconnection())
        }
        waitFor { shadowOf(service).isStoppedBySelf.takeIf { it } }
    }
}
