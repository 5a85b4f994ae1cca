/*
 * Main screen: the button connects or disconnects the VPN service, and the switch picks between
 * the default DNS pair and one typed by the user. Connecting first gets VPN consent when needed,
 * resolves HOST off the main thread into the shared ipaddr, sends the connect action, appends a
 * HISTORY entry and runs the server check. DNS choices go through the companion functions, which
 * write the shared dnsmode, setupdns1 and setupdns2 values read by the control client on its next
 * run, and the SETUPDNS preferences.
 */
package com.sydetia.ilvpn

import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.VpnService
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import de.blinkt.openvpn.core.OpenVPNThread
import java.net.InetAddress
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DashboardActivity : AppCompatActivity() {
    val vpnThread = OpenVPNThread()
    private lateinit var buttonControl: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)
        setSupportActionBar(findViewById(R.id.toolbarDashboard))
        findViewById<Toolbar>(R.id.toolbarDashboard).setTitleTextColor(ContextCompat.getColor(this, R.color.ic_launcher_background))
        supportActionBar?.title = "IL VPN"

        val pref = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val editor = pref.edit()
        buttonControl = findViewById(R.id.buttonControl)
        val switchDns = findViewById<Switch>(R.id.switchDns)
        val editTextDns = findViewById<EditText>(R.id.editTextDns)
        // Set before the listener is attached so restoring the state does not fire it; dnsmode 1
        // means custom DNS.
        switchDns.isChecked = dnsmode == 1
        switchDns.setOnCheckedChangeListener(DashboardSwitchListener(switchDns, buttonControl, pref, this, editTextDns, editor))

        buttonControl.setOnClickListener {
            // The button text carries the connection state: DISCONNECT means a session was
            // started.
            if (buttonControl.text == "DISCONNECT") {
                startVpnService(VpnAction.ACTION_DISCONNECT)
                vpnThread.stopProcess()
                buttonControl.text = "CONNECT"
            } else {
                // prepare() returns a consent intent while the user has not yet allowed this app
                // as a VPN and null once allowed; the consent result comes back in
                // onActivityResult.
                val intent = VpnService.prepare(this)
                if (intent != null) {
                    startActivityForResult(intent, 0)
                } else {
                    connect()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK connects; on refusal the button stays at CONNECT.
        if (resultCode == RESULT_OK) {
            connect()
        }
    }

    // Resolves the chosen server, starts the VPN, records it in HISTORY and runs the server check
    internal fun connect() {
        val pref = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val editor = pref.edit()
        // Flipped before the lookup, so a tap during it already sends a disconnect.
        buttonControl.text = "DISCONNECT"
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // Looked up on the IO thread; ControlClient prefers ipaddr over HOST.
                ipaddr = InetAddress.getByName(pref.getString("HOST", "")).hostAddress
            } catch (e: Exception) {
                // On failure the DashboardResolveFailure block runs on the main thread and the
                // service is never started.
                withContext(Dispatchers.Main, DashboardResolveFailure(buttonControl, this@DashboardActivity))
                return@launch
            }
            startVpnService(VpnAction.ACTION_CONNECT)
            // Builds an entry such as sstp.example:4433↓SSTP.EXAMPLE↓time↓vpn↓vpn;
            // ListAdapterHistory shows only its first three fields.
            val server = listOf(
                pref.getString("HOST", "") + ":" + pref.getString("PORT", ""),
                pref.getString("DOMAIN", ""),
                Date().toString(),
                pref.getString("USER", ""),
                pref.getString("PASS", "")
            ).joinToString("↓")
            // Each entry ends with •, so a single entry splits into itself plus an empty piece.
            editor.putString("HISTORY", pref.getString("HISTORY", "") + server + "•")
            editor.apply()
            // The check runs only after the service start and the history write, still in the IO
            // coroutine.
            DashboardServerCheck(this@DashboardActivity, editor, pref).invoke(this)
        }
    }

    fun startVpnService(action: VpnAction) {
        // SstpVpnService tells connect from disconnect only by the intent action.
        applicationContext?.apply {
            startService(
                Intent(applicationContext, SstpVpnService::class.java).setAction(
                    action.value
                )
            )
        }
    }

    override fun onResume() {
        super.onResume()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        val pref = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // Refreshed on each resume, since ServersActivity brings this activity back to the front
        // after a new choice.
        findViewById<TextView>(R.id.textViewServer).text = "${pref.getString("DOMAIN", "")}:${pref.getString("PORT", "")}"
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.dashboard, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val screen = when (item.itemId) {
            R.id.action_history -> HistoryActivity::class.java
            R.id.action_applications -> ApplicationsActivity::class.java
            R.id.action_about -> AboutActivity::class.java
            else -> return super.onOptionsItemSelected(item)
        }
        startActivity(Intent(this, screen))
        return true
    }

    companion object {
        @JvmStatic
        fun onSwitchCheckedChanged(switchView: Switch, actionButton: Button, preferences: SharedPreferences, activity: DashboardActivity, editText: EditText, editor: SharedPreferences.Editor, buttonView: CompoundButton?, isChecked: Boolean) {
            // Nothing to do when the switch already matches dnsmode; this also swallows the
            // callback fired by the programmatic reverts below, e.g. reverting to unchecked while
            // dnsmode is not 1.
            if (isChecked == (dnsmode == 1)) {
                return
            }
            // DNS is fixed when connecting, so changes are refused while connected and the switch
            // is flipped back.
            if (actionButton.text == "DISCONNECT") {
                Toast.makeText(activity.applicationContext, "Disconnect before changing the DNS!", Toast.LENGTH_SHORT).show()
                switchView.isChecked = !isChecked
                return
            }
            if (isChecked) {
                // One listener serves both buttons; onDialogClick tells them apart by which.
                val listener = DashboardDialogListener(activity, switchView, actionButton, editText, preferences, editor)
                val alert = AlertDialog.Builder(activity)
                    .setMessage("Do you want to use this DNS?\n\n${editText.text}")
                    .setCancelable(false)
                    .setPositiveButton("→ Apply", listener)
                    .setNegativeButton("Cancel", listener)
                    .create()
                alert.setTitle("Custom DNS")
                alert.show()
                alert.window?.setBackgroundDrawableResource(R.drawable.custom_dialog)
                // The dialog's buttons exist only once it is shown, so their colors are set after
                // show().
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, R.color.colorAccent))
                alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity, R.color.colorMaster5))
            } else {
                saveDns(editor, 0, "8.8.8.8", "8.8.4.4")
            }
        }

        @JvmStatic
        fun onDialogClick(activity: DashboardActivity, switchView: Switch, actionButton: Button, editText: TextView, preferences: SharedPreferences, editor: SharedPreferences.Editor, dialog: DialogInterface?, which: Int) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                val dns = editText.text.toString().split(",").map { it.trim() }
                saveDns(editor, 1, dns[0], dns.getOrElse(1) { dns[0] })
            } else {
                // Unchecking here re-enters onSwitchCheckedChanged, which returns at once because
                // dnsmode was never set to 1.
                switchView.isChecked = false
                saveDns(editor, 0, "8.8.8.8", "8.8.4.4")
            }
        }

        /**
         * Updates the shared values the next connection uses and persists the two addresses; the
         * mode itself is held only in dnsmode.
         */
        private fun saveDns(editor: SharedPreferences.Editor, mode: Int, dns1: String, dns2: String) {
            dnsmode = mode
            setupdns1 = dns1
            setupdns2 = dns2
            editor.putString("SETUPDNS1", dns1)
            editor.putString("SETUPDNS2", dns2)
            editor.apply()
        }
    }
}
