/*
 * Fetches the VPN setup from a remote endpoint and stores it in shared preferences. A message made
 * of the app version, package name, device description and a hashed identifier is encrypted and
 * sent as a query parameter. The comma-separated reply fills seven values. If any step throws, the
 * values already stored are reused and a toast is shown. In both cases the values are written
 * through the editor, and saveVpnPreferences is then called on the main thread.
 */
package com.sydetia.ilvpn

import android.content.SharedPreferences
import android.os.Build
import android.widget.Toast
import androidx.preference.PreferenceManager
import com.ironsource.mediationsdk.IronSource
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The blocking network read runs on the caller's dispatcher, so the caller should run this off the
 * main thread; only the toast and the final call switch to Main.
 */
suspend fun fetchVpnServers(activity: ServersActivity, editor: SharedPreferences.Editor, prefs: SharedPreferences) {
    var vpnExtra = ""
    var vpnExtraEndpoint = ""
    var vpnExtraInfo = ""
    var vpnExtraList = ""
    var vpnFree = ""
    var vpnGate = ""
    var vpnDns = ""
    try {
        val packageName = activity.applicationContext.packageName
        val mobileName = Build.MANUFACTURER + " " +  Build.MODEL + " " + Build.VERSION.RELEASE + " " + Build.VERSION_CODES::class.java.fields[Build.VERSION.SDK_INT].getName()
        val userid = IronSource.getAdvertiserId(activity.applicationContext)
        var androidId = Utils.MD5(userid)
        // Fall back to the stored UUID when no usable advertiser id is available
        if (userid == "" || userid.length < 36) {
            androidId = Utils.MD5(PreferenceManager.getDefaultSharedPreferences(activity.applicationContext).getString("UUID", "").toString())
        }
        val unencodedMessage =
            "versioncode=" + activity.applicationContext.getString(R.string.version) + "&packagename=" + packageName + "&mobilename=" + mobileName + "&androidid=" + androidId + "&note=VPNSETUP"
        var encodedMessage = Utils.encrypt(unencodedMessage, "IlVpnSydetiaAesKey32CharsLong!00")
        encodedMessage = encodedMessage.replace("+", "")
        val result = URL("https://sydetia.com/repository/vpnrequestmobile.php?message=$encodedMessage").readBytes()
        // A reply with fewer than seven fields throws an index exception here, which the catch
        // turns into the stored-values fallback.
        val vpn = String(result, Charsets.UTF_8).split(',').toTypedArray()
        vpnExtra = vpn[0]
        vpnExtraEndpoint = vpn[1]
        vpnExtraInfo = vpn[2]
        vpnExtraList = vpn[3]
        vpnFree = vpn[4]
        vpnGate = vpn[5]
        vpnDns = vpn[6]
    } catch (e: Exception) {
        // Toast must be shown on the main thread.
        withContext(Dispatchers.Main) {
            // Fallback values when the request fails: the stored setup is kept
            vpnExtra = prefs.getString("VPNEXTRA", "1").toString()
            vpnExtraEndpoint = prefs.getString("VPNEXTRAENDPOINT", "1").toString()
            vpnExtraInfo = prefs.getString("VPNEXTRAINFO", "1").toString()
            vpnExtraList = prefs.getString("VPNEXTRALIST", "1").toString()
            vpnFree = prefs.getString("VPNFREE", "1").toString()
            // VPNGATE is stored with vpnExtra and vpnFree in front of it, so that prefix is
            // stripped before writing it back. For example, extra "a", free "b" and gate "c" are
            // stored as "abc"; the fallback strips "ab" and gets back "c".
            vpnGate = prefs.getString("VPNGATE", "1").toString().removePrefix(vpnExtra + vpnFree)
            vpnDns = prefs.getString("VPNDNS", "1").toString()
            Toast.makeText(activity.applicationContext, "Unable to connect to our system, please check your internet connection!", Toast.LENGTH_LONG).show()
        }
    }
    editor.putString("VPNEXTRA", vpnExtra)
    editor.putString("VPNEXTRAENDPOINT", vpnExtraEndpoint)
    editor.putString("VPNEXTRAINFO", vpnExtraInfo)
    editor.putString("VPNEXTRALIST", vpnExtraList)
    editor.putString("VPNFREE", vpnFree)
    editor.putString("VPNGATE", vpnExtra + vpnFree + vpnGate)
    editor.putString("VPNDNS", vpnDns)
    // apply writes asynchronously and reports no failure.
    editor.apply()
    withContext(Dispatchers.Main) {
        saveVpnPreferences(activity, prefs)
    }
}
