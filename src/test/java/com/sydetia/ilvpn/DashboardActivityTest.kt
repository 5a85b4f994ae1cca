/*
 * Robolectric tests drive DashboardActivity against the local test API server, covering connecting
 * through the consent path, a host that fails to resolve, each server-check answer, the DNS switch
 * and the menu. setUp starts the host, resets the shared dnsmode and commits a chosen server
 * before building the activity. The helpers wait on started services, dialogs and toasts, because
 * connecting and the check run on background coroutines.
 */
package com.sydetia.ilvpn

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import vpnapi.VpnApiServer

@RunWith(RobolectricTestRunner::class)
class DashboardActivityTest {
    private lateinit var activity: DashboardActivity
    private val button get() = activity.findViewById<Button>(R.id.buttonControl)

    @Before
    fun setUp() {
        startHost()
        // dnsmode is shared process state and would otherwise carry over from an earlier test.
        dnsmode = 0
        prefs().edit()
            .putString("DOMAIN", "SSTP.EXAMPLE").putString("HOST", "sstp.example").putString("PORT", "4433")
            .putString("USER", "vpn").putString("PASS", "vpn").putString("DISABLEADS", "1")
            .commit()
        activity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
    }

    /**
     * Each call takes the next service start in order, so calls must match the starts one for one.
     */
    private fun startedServiceAction() = waitFor { shadowOf(activity.application).nextStartedService }.action

    // Connects with the VPN permission already given, the check answering as told
    private fun connectWithCheck(answer: String) {
        VpnApiServer.nextCheckAnswer = answer
        // A null prepare result skips the consent screen, so the click connects at once.
        ShadowVpnService.setPrepareResult(null)
        button.performClick()
        assertEquals(VpnAction.ACTION_CONNECT.value, startedServiceAction())
        // The lambda yields null until the server has taken the answer and reset it.
        waitFor { if (VpnApiServer.nextCheckAnswer == null) true else null }
    }

    @Test
    fun connectStartsTheServiceRecordsHistoryAndStoresTheCheck() {
        button.performClick()
        // With the default prepare result, consent is asked first; granting it reaches connect()
        // through onActivityResult.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)

        assertEquals(VpnAction.ACTION_CONNECT.value, startedServiceAction())
        waitFor { prefs().getString("DISABLEADS", "").takeIf { it == "0" } }
        assertEquals(0, disabledads)
        val history = prefs().getString("HISTORY", "")!!.split("•")
        // One entry plus the empty piece after its closing •.
        assertEquals(2, history.size)
        val entry = history[0].split("↓")
        // The time field at index 2 varies between runs, so it is skipped.
        assertEquals(listOf("sstp.example:4433", "SSTP.EXAMPLE"), entry.take(2))
        assertEquals(listOf("vpn", "vpn"), entry.drop(3))

        button.performClick()
        assertEquals(VpnAction.ACTION_DISCONNECT.value, startedServiceAction())
        assertEquals("CONNECT", button.text)
    }

    @Test
    fun aServerThatDoesNotResolveIsReported() {
        // This name is expected not to resolve here, which sends the connect down the
        // resolve-failure path.
        prefs().edit().putString("HOST", "vpngate.example").commit()
        ShadowVpnService.setPrepareResult(null)
        button.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() }
        assertEquals("Failed to resolve IP address!", ShadowToast.getTextOfLatestToast())
        // The failure path also sends a disconnect.
        assertEquals(VpnAction.ACTION_DISCONNECT.value, startedServiceAction())
        assertEquals("", ipaddr)
    }

    @Test
    fun theCheckAnswersAreFollowed() {
        connectWithCheck("INVALID")
        waitFor { shadowOf(activity).nextStartedActivity }.let {
            assertEquals(ServersActivity::class.java.name, it.component?.className)
        }
        assertEquals("The server refused this client, please choose another server!", ShadowToast.getTextOfLatestToast())
        assertNull(prefs().getString("HOST", null))

        // INVALID finished the activity and cleared the server, so a new activity is built and the
        // server restored.
        activity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        prefs().edit().putString("HOST", "sstp.example").putString("PORT", "4433").commit()
        connectWithCheck("UPDATE")
        // UPDATE ends the session before showing its dialog.
        assertEquals(VpnAction.ACTION_DISCONNECT.value, startedServiceAction())
        val update = waitFor { ShadowDialog.getLatestDialog() as AlertDialog? }
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("https://play.google.com/store/apps/details?id=com.sydetia.ilvpn", shadowOf(activity).nextStartedActivity.dataString)

        // Disconnects again, draining that service start so the next connect is read in order.
        button.performClick()
        startedServiceAction()
        connectWithCheck("SWAP|sstp.example|4434")
        // SWAP disconnects and then connects to the new port.
        assertEquals(VpnAction.ACTION_DISCONNECT.value, startedServiceAction())
        assertEquals(VpnAction.ACTION_CONNECT.value, startedServiceAction())
        assertEquals("sstp.example", prefs().getString("HOST", ""))
        assertEquals("4434", prefs().getString("PORT", ""))

        button.performClick()
        startedServiceAction()
        connectWithCheck("LIMIT")
        assertEquals(VpnAction.ACTION_DISCONNECT.value, startedServiceAction())
        // takeIf keeps waiting until a dialog other than the update one appears.
        val limit = waitFor { (ShadowDialog.getLatestDialog() as AlertDialog).takeIf { it != update } }
        assertEquals("You have reached the usage limit, please try again later.", limit.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun customDnsIsAskedSavedResetAndRefusedWhileConnected() {
        val switch = activity.findViewById<Switch>(R.id.switchDns)
        activity.findViewById<EditText>(R.id.editTextDns).setText("1.1.1.1,1.0.0.1")
        // dnsmode is 0, so checking asks for confirmation.
        switch.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("1.1.1.1", prefs().getString("SETUPDNS1", ""))
        assertEquals("1.0.0.1", setupdns2)

        // Unchecking resets to the default pair without a dialog.
        switch.performClick()
        assertEquals("8.8.8.8", prefs().getString("SETUPDNS1", ""))
        assertEquals("8.8.4.4", setupdns2)

        switch.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(switch.isChecked)
        assertEquals("8.8.8.8", setupdns1)

        // Now connected, so the next toggle is refused and reverted.
        connectWithCheck("0,0,0,0,0")
        switch.performClick()
        assertFalse(switch.isChecked)
        assertEquals("Disconnect before changing the DNS!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theMenuOpensTheOtherScreens() {
        for ((item, screen) in listOf(R.id.action_history to HistoryActivity::class.java, R.id.action_applications to ApplicationsActivity::class.java, R.id.action_about to AboutActivity::class.java)) {
            activity.onOptionsItemSelected(RoboMenuItem(item))
            assertEquals(Intent(activity, screen).component, shadowOf(activity).nextStartedActivity.component)
        }
    }
}
