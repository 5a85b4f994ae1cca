/*
 * Checks the server chooser. It lists servers in a dialog, and picking one stores that server's
 * host, port and credentials, shows an interstitial as a toast and opens the dashboard. One test
 * reaches the chooser through the intent the loading screen starts. Another seeds a stored list,
 * refreshes from the API server, then refreshes again with that server stopped. The last sets the
 * global ad flags to choose which interstitial, if any, shows.
 */
package com.sydetia.ilvpn

import android.widget.Button
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import vpnapi.VpnApiServer

@RunWith(RobolectricTestRunner::class)
class ServersActivityTest {
    @Before
    fun setUp() = startHost()

    private fun serverDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun choose(activity: ServersActivity, which: Int) {
        // Clicks the row directly on the dialog's list view, then checks that the dashboard was
        // started.
        serverDialog().listView.performItemClick(null, which, 0)
        assertEquals(DashboardActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun choosingAServerAfterTheLaunchSavesItAndOpensTheDashboard() {
        val loading = Robolectric.buildActivity(LoadingActivity::class.java).setup().get()
        val next = waitFor { shadowOf(loading).nextStartedActivity }
        // The chooser is built with the exact intent the loading screen started, once that intent
        // exists.
        val activity = Robolectric.buildActivity(ServersActivity::class.java, next).setup().get()
        assertEquals(2, serverDialog().listView.adapter.count)

        choose(activity, 0)
        val prefs = prefs()
        // DOMAIN is upper-cased, HOST keeps its case, and the port is split off the ":4433"
        // suffix.
        assertEquals("SSTP.EXAMPLE", prefs.getString("DOMAIN", ""))
        assertEquals("sstp.example", prefs.getString("HOST", ""))
        assertEquals("4433", prefs.getString("PORT", ""))
        assertEquals("vpn", prefs.getString("USER", ""))
        assertEquals("vpn", prefs.getString("PASS", ""))
        assertEquals("AdMob interstitial", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun refreshOffersTheServersOfTheApiAndKeepsTheStoredOnesWithoutIt() {
        // One stored record, so the first dialog has a single row.
        prefs().edit().putString("VPNGATE", "old.example↓US↓SSTP↓a↓b•").commit()
        val activity = Robolectric.buildActivity(ServersActivity::class.java).setup().get()
        val first = serverDialog()
        assertEquals(1, first.listView.adapter.count)

        activity.findViewById<Button>(R.id.buttonRefresh).performClick()
        // Waiting for a dialog other than the first one avoids reading the stale list.
        val refreshed = waitFor { serverDialog().takeIf { it != first } }
        assertEquals(2, refreshed.listView.adapter.count)

        // With the API unreachable, the refresh shows an error toast while VPNGATE and VPNDNS keep
        // what the previous refresh stored. The finally block restarts the server for later tests.
        VpnApiServer.stop()
        try {
            activity.findViewById<Button>(R.id.buttonRefresh).performClick()
            waitFor { serverDialog().takeIf { it != refreshed } }
            assertEquals("Unable to connect to our system, please check your internet connection!", ShadowToast.getTextOfLatestToast())
            assertEquals("sstp.example:4433↓JP↓SSTP↓vpn↓vpn•vpngate.example↓KR↓SSTP↓vpn↓vpn•", prefs().getString("VPNGATE", ""))
            assertEquals("8.8.8.8", prefs().getString("VPNDNS", ""))
            // Row 1's record has no port, and choosing it stores 443.
            choose(activity, 1)
            assertEquals("vpngate.example", prefs().getString("HOST", ""))
            assertEquals("443", prefs().getString("PORT", ""))
        } finally {
            VpnApiServer.start()
        }
    }

    @Test
    fun theInterstitialFollowsTheAdSettings() {
        // These are globals, set before the activity starts. With these values the activity's
        // interstitial field stays null, yet the other kind still shows on choosing.
        disabledads = 1
        disabledgamads = 0
        prefs().edit().putString("VPNGATE", "sstp.example:4433↓JP↓SSTP↓vpn↓vpn•").commit()
        var activity = Robolectric.buildActivity(ServersActivity::class.java).setup().get()
        assertNull(activity.mInterstitialAd)
        choose(activity, 0)
        assertEquals("Ad Manager interstitial", ShadowToast.getTextOfLatestToast())

        disabledgamads = 1
        // Clearing the toasts makes a count of zero mean the second activity showed no
        // interstitial.
        ShadowToast.reset()
        activity = Robolectric.buildActivity(ServersActivity::class.java).setup().get()
        choose(activity, 0)
        assertEquals(0, ShadowToast.shownToastCount())
    }
}
