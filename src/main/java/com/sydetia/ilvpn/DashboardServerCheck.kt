/*
 * Reports this device to the server and applies the reply. invoke builds an identifying query,
 * encrypts it, and fetches the reply with a blocking read. It then tests the reply against several
 * markers in turn: INVALID, comma-separated ad settings, UPDATE, SWAP and LIMIT. Ad settings go
 * both into preferences through editor and into shared top-level variables. The other markers stop
 * the VPN and hand a follow-up block to the Main dispatcher.
 */
package com.sydetia.ilvpn

import android.content.SharedPreferences
import android.os.Build
import androidx.preference.PreferenceManager
import com.ironsource.mediationsdk.IronSource
import java.net.URL
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DashboardServerCheck(
    private val activity: DashboardActivity,
    private val editor: SharedPreferences.Editor,
    private val prefs: SharedPreferences,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val packageName = activity.getApplicationContext().getPackageName()
        val mobileName = Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE + " " + Build.VERSION_CODES::class.java.fields[Build.VERSION.SDK_INT].name
        val advertiserId: String = IronSource.getAdvertiserId(activity.getApplicationContext())
        // androidid carries Utils.MD5 of the advertiser id rather than the id itself.
        var androidId = Utils.MD5(advertiserId)
        // Fall back to the stored UUID when no usable advertiser id is available
        if(advertiserId == "" || advertiserId.length < 36){
            androidId = Utils.MD5("" + PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("UUID", ""))
        }
        // The query fields are encrypted with Utils.encrypt, and every plus sign is removed from
        // the result before it goes into the URL.
        val message = Utils.encrypt("versioncode=" + activity.getApplicationContext().getString(R.string.version) + "&packagename=" + packageName + "&mobilename=" + mobileName + "&androidid=" + androidId + "&note=VPNCHECK", "IlVpnSydetiaAesKey32CharsLong!00").replace("+", "")

        // Any failure while handling the server reply ends the check
        try {
            val url = URL("https://vpnhost.example/repository/vpnrequestmobile.php?message=" + message)

            val result = url.readText()
            // These checks are separate ifs, not else branches, so one reply can trigger more than
            // one of them.
            if (result == "INVALID") {
                withContext(Dispatchers.Main, DashboardServerRefused(editor, activity))
            }

            if (result.contains(",")) {
                try {
                    // Example: reply 1,0,0,1,3 stores DISABLEADS=1, DISABLEGAMADS=0,
                    // DISABLEGAMNATIVEADS=0, DISABLEADMOBNATIVEADS=1 and ADSRATIO=3, and sets the
                    // matching variables. With fewer than five fields, get(4) throws before apply,
                    // and the variables keep their old values.
                    val resultstring: List<String> = result.split(',')

                    editor.putString("DISABLEADS", resultstring.get(0) + "")
                    editor.putString("DISABLEGAMADS", resultstring.get(1) + "")
                    editor.putString("DISABLEGAMNATIVEADS", resultstring.get(2) + "")
                    editor.putString("DISABLEADMOBNATIVEADS", resultstring.get(3) + "")
                    editor.putString("ADSRATIO", resultstring.get(4) + "")
                    editor.apply()

                    // A non-numeric field throws here after apply, so the preferences may be
                    // updated while later variables are not.
                    disabledads = resultstring.get(0).toInt()
                    disabledgamads = resultstring.get(1).toInt()
                    disabledgamnativeads = resultstring.get(2).toInt()
                    disabledadmobnativeads = resultstring.get(3).toInt()
                    adsratio = resultstring.get(4).toInt()


                } catch (e: Exception) {}
            }

            if (result == "UPDATE") {
                try {
                    // The VPN is stopped before the dialog is shown, and stop failures are
                    // ignored.
                    activity.startVpnService(VpnAction.ACTION_DISCONNECT)
                    activity.vpnThread.stopProcess()
                } catch (e: Exception) {
                }

                withContext(Dispatchers.Main, DashboardUpdateDialog(activity))
            }

            if (result.contains("SWAP")) {
                val text: List<String> = result.split("|")
                val ip = AtomicReference<String?>(text.get(1))
                val port = AtomicReference<String?>(text.get(2))

                try {
                    activity.startVpnService(VpnAction.ACTION_DISCONNECT)
                    activity.vpnThread.stopProcess()
                } catch (e: Exception) {
                }

                withContext(Dispatchers.Main, DashboardServerSwap(activity, ip, port))
            }

            if (result.contains("LIMIT")) {
                // Skipped when the ZEROADS preference is 1; a missing value reads as empty.
                if("" + prefs.getString("ZEROADS", "") != "1") {
                    try {
                        activity.startVpnService(VpnAction.ACTION_DISCONNECT)
                        activity.vpnThread.stopProcess()
                    } catch (e: Exception) {
                    }
                    withContext(Dispatchers.Main, DashboardLimitDialog(activity))
                }
            }
        } catch (e: Exception) {}
    }
}
