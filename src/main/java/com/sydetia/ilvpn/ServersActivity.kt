/*
 * Offers the stored server list in a dialog and saves the picked entry as the chosen server before
 * returning to the dashboard. dialogItemsArray is the shared holder: saveVpnPreferences and the
 * refresh fill it, showServers turns it into labels, and onDialogClick indexes it by the tapped
 * position, so labels and entries keep the same order. Interstitial ads are loaded on creation
 * unless the shared flags turn them off, and at most one is shown per pick.
 */
package com.sydetia.ilvpn

import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ServersActivity : AppCompatActivity() {
    var mInterstitialAd: InterstitialAd? = null
    var mAdManagerInterstitialAd: AdManagerInterstitialAd? = null
    /**
     * Ref.ObjectRef boxes let the dialog listener and saveVpnPreferences read and replace the
     * array after the listener is built.
     */
    internal val dialogItemsArray = Ref.ObjectRef<Array<String>>()
    private val host = Ref.ObjectRef<String>()
    private val port = Ref.ObjectRef<String>()
    private val protocol = Ref.ObjectRef<String>()
    private var dialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_servers)

        val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val editor = prefs.edit()
        // Starts empty so showServers can map it before any list is loaded.
        dialogItemsArray.element = arrayOf()

        // Each shared flag reads 0 while that kind of ad is enabled.
        if (disabledads == 0) {
            InterstitialAd.load(this, "ca-app-pub-3940256099942544/1033173712") { mInterstitialAd = it }
        }
        if (disabledgamads == 0) {
            AdManagerInterstitialAd.load(this, "/6499/example/interstitial") { mAdManagerInterstitialAd = it }
        }

        findViewById<Button>(R.id.buttonRefresh).setOnClickListener {
            GlobalScope.launch(Dispatchers.IO) {
                fetchVpnServers(this@ServersActivity, editor, prefs)
            }
        }
        // Loads the stored list into dialogItemsArray and shows the dialog.
        saveVpnPreferences(this, prefs)
    }

    // Offers the server entries (host[:port]↓country↓protocol↓user↓pass) held in dialogItemsArray
    internal fun showServers() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // Labels are the first three fields, e.g. sstp.example:4433↓JP↓SSTP↓vpn↓vpn shows as
        // sstp.example:4433  ·  JP  ·  SSTP.
        val labels = dialogItemsArray.element.map { it.split("↓").take(3).joinToString("  ·  ") }
        // Dismisses any dialog already open so a refresh replaces it rather than stacking another.
        dialog?.dismiss()
        dialog = AlertDialog.Builder(this)
            .setTitle("Choose a server")
            .setItems(labels.toTypedArray(), ServersDialogListener(host, prefs.edit(), port, prefs, protocol, dialogItemsArray, this))
            .show()
    }

    override fun onResume() {
        super.onResume()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    companion object {
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun onDialogClick(host: Ref.ObjectRef<*>, editor: SharedPreferences.Editor, port: Ref.ObjectRef<*>, preferences: SharedPreferences, protocol: Ref.ObjectRef<*>, dialogItemsArray: Ref.ObjectRef<*>, activity: ServersActivity, dialog: DialogInterface?, which: Int) {
            // Carriage returns and newlines are stripped before splitting so none reach the saved
            // fields.
            val item = (dialogItemsArray.element as Array<String>)[which]
                .replace("\r", "")
                .replace("\n", "")
                .split("↓")
            saveServer(editor, item)

            // AdMob takes precedence; the Ad Manager ad shows only while AdMob ads are off.
            if (disabledads == 0) {
                showAdMobAd(activity)
            } else if (disabledgamads == 0) {
                showAdManagerAd(activity)
            }
            val intent = Intent(activity, DashboardActivity::class.java)
            // Reuses the running dashboard instead of stacking a new one; its onResume then shows
            // the new server.
            intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            activity.startActivity(intent)
        }
    }
}

// Saves a server entry (host[:port]↓country↓protocol↓user↓pass) as the chosen server
fun saveServer(editor: SharedPreferences.Editor, item: List<String>) {
    // For example, sstp.example:4433 gives DOMAIN SSTP.EXAMPLE, HOST sstp.example and PORT 4433,
    // and without a colon the port is 443; the protocol field item[2] is not stored, and item
    // needs at least five fields.
    val hostPort = item[0]
    var domain = hostPort
    var port = "443"
    if (hostPort.contains(":")) {
        val hostParts = hostPort.split(":")
        domain = hostParts[0]
        port = hostParts[1]
    }
    editor.putString("DOMAIN", domain.uppercase(Locale.getDefault()))
    editor.putString("HOST", domain.lowercase(Locale.getDefault()))
    editor.putString("PORT", port)
    editor.putString("USER", item[3])
    editor.putString("PASS", item[4])
    editor.apply()
}
