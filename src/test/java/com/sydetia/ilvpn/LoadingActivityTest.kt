/*
 * Robolectric tests of the launch screen and the request cipher: a normal start stores the setup
 * from the test server and opens the server list, an unreachable API leaves the stored servers
 * untouched, a restart within thirty seconds is refused, and ChCrypto must round-trip and reject
 * short keys.
 */
package com.sydetia.ilvpn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import vpnapi.VpnApiServer

@RunWith(RobolectricTestRunner::class)
class LoadingActivityTest {
    @Before
    fun setUp() = startHost()

    @Test
    fun launchStoresTheSetupAndOpensTheServerList() {
        val activity = Robolectric.buildActivity(LoadingActivity::class.java).setup().get()
        val next = waitFor { shadowOf(activity).nextStartedActivity }
        println("LoadingActivity landed on ${next.component?.className}")

        assertEquals(ServersActivity::class.java.name, next.component?.className)
        val prefs = prefs()
        // Each entry ends with •, the form saveVpnPreferences splits with dropLast(1).
        assertEquals("sstp.example:4433↓JP↓SSTP↓vpn↓vpn•vpngate.example↓KR↓SSTP↓vpn↓vpn•", prefs.getString("VPNGATE", ""))
        assertEquals("client", prefs.getString("VPNGATECFG", ""))
        assertEquals("0", prefs.getString("ADSRATIO", ""))
        assertEquals("8.8.8.8", prefs.getString("SETUPDNS1", ""))
        assertEquals("8.8.4.4", prefs.getString("SETUPDNS2", ""))
        // 36 is the length of a UUID string with its four hyphens.
        assertEquals(36, prefs.getString("UUID", "")!!.length)
        assertTrue(prefs.getString("UNIXTIME", "")!!.toLong() > 0)
    }

    @Test
    fun withoutTheApiItWarnsAndStaysWithTheStoredServers() {
        prefs().edit().putString("VPNFREE", "a↓JP↓SSTP↓u↓p•").putString("VPNGATE", "a↓JP↓SSTP↓u↓p•b↓KR↓SSTP↓u↓p•").commit()
        // Stopping the server makes every API call fail; the finally block restarts it for later
        // tests.
        VpnApiServer.stop()
        try {
            val activity = Robolectric.buildActivity(LoadingActivity::class.java).setup().get()
            waitFor { ShadowToast.getTextOfLatestToast() }
            assertEquals("Unable to connect to our system, please check your internet connection!", ShadowToast.getTextOfLatestToast())
            // No next screen is started, so the app stays on the loading screen.
            assertNull(shadowOf(activity).nextStartedActivity)
            // The UUID is still written while offline.
            waitFor { prefs().getString("UUID", "")!!.ifEmpty { null } }
            assertEquals("a↓JP↓SSTP↓u↓p•b↓KR↓SSTP↓u↓p•", prefs().getString("VPNGATE", ""))
        } finally {
            VpnApiServer.start()
        }
    }

    @Test
    fun aSecondStartWithinThirtySecondsIsRefused() {
        // The last start is set to ten seconds ago.
        prefs().edit().putString("UNIXTIME", (System.currentTimeMillis() / 1000L - 10).toString()).commit()
        Robolectric.buildActivity(LoadingActivity::class.java).setup()
        // 30 minus 10 leaves 20 seconds; 19 covers a second boundary passing before the check.
        assertTrue(ShadowToast.getTextOfLatestToast().matches(Regex("Try open app again after (20|19)")))
    }

    @Test
    fun theRequestCipherRoundTripsAndWantsA32CharacterKey() {
        val key = "0123456789abcdef0123456789abcdef"
        val encrypted = ChCrypto.aesEncrypt("note=VPNSETUP", key)
        // The encrypted text must be a single line.
        assertFalse(encrypted.contains("\n"))
        assertEquals("note=VPNSETUP", ChCrypto.aesDecrypt(encrypted, key))
        // A 5-character key is rejected with this message before anything is encrypted.
        val refused = assertThrows(RuntimeException::class.java) { ChCrypto.aesEncrypt("note=VPNSETUP", "short") }
        assertEquals("SecretKey length is not 32 chars!", refused.message)
    }
}
