/*
 * Shows the launch screen, fetches the app's VPN and ad configuration, and then opens the server
 * list. Launches less than 30 seconds after the last recorded start are refused, and the process
 * exits. A coroutine on the IO dispatcher sends an encrypted device description, parses the
 * comma-separated reply and stores it in the default SharedPreferences and the top-level
 * variables; on failure it falls back to the values cached by the previous run. Only when the
 * request succeeded does it run LoadingConsentRequest on the main thread, which starts the ad SDKs
 * and calls load(). load() records UNIXTIME, which the next launch checks.
 */
package com.sydetia.ilvpn

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager

import com.google.android.gms.ads.MobileAds
import com.google.android.ump.ConsentInformation
import com.ironsource.mediationsdk.IronSource
import com.squareup.picasso.Picasso
import com.vungle.ads.VunglePrivacySettings

import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.OpenVPNThread

import java.net.URL
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.system.exitProcess

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

var ads = 0

var apps = ""

var appstatus = 0

/**
 * The four disabled... values and adsratio stay 0 until the config coroutine parses their stored
 * strings, just before the consent step.
 */
var disabledads = 0

var disabledadmobnativeads = 0

var disabledgamads = 0

var disabledgamnativeads = 0

var vpnstatus = 0

var vpnmode = 0

var dnsmode = 0

/**
 * The DNS pair comes from preferences, or from Google public DNS when neither is stored.
 */
var setupdns1 = ""

var setupdns2 = ""

var ipaddr = ""

var adsense = 0

var exportipaddr = ""

var exportport = ""

var exportad = 0

var exportselect = 0

var adsratio = 0

var serverselect = 0

var customads = 0

class LoadingActivity : AppCompatActivity() {
  /**
   * Three callers can reach initializeMobileAdsSdk: consent success, consent failure and the
   * 15-second timer. getAndSet makes only the first caller continue.
   */
  private var isMobileAdsInitializeCalled = AtomicBoolean(false)
  /**
   * Set by load() and read by the consent timer, so the hand-off to the server list runs once.
   */
  internal var isLoaded = false
  /**
   * Assigned by LoadingConsentRequest before it is used.
   */
  lateinit var consentInformation: ConsentInformation

  override fun onCreate(savedInstanceState: Bundle?) {
    // A launcher tap that reaches an existing task closes this extra copy before any layout or
    // network work starts.
    if (!isTaskRoot) {
      if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intent.action != null && intent.action.equals(Intent.ACTION_MAIN)) {
        finish()
        return
      }
    }
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_loading)

    val pref = PreferenceManager.getDefaultSharedPreferences(applicationContext)
    val editor = pref.edit()

    val imageViewLogo : ImageView = findViewById(R.id.imageViewLogo)
    Picasso.get().load(R.drawable.appicon).into(imageViewLogo)

    // Seeds "0" so toLong below parses; on a first launch the gap is then large and the check
    // passes.
    if (pref.getString("UNIXTIME", "").toString() == "") {
      editor.putString("UNIXTIME", "0")
      editor.apply()
    }
    val currentTime = System.currentTimeMillis() / 1000L
    if(currentTime - pref.getString("UNIXTIME", "").toString().toLong() < 30) {
      // Seconds left in the 30-second window, e.g. stored 1000 and now 1010 gives 1000 - 1010 + 30
      // = 20.
      val reopenAppTime = pref.getString("UNIXTIME", "").toString().toLong() - currentTime + 30
      Toast.makeText(applicationContext, "Try open app again after $reopenAppTime", Toast.LENGTH_LONG).show()
      Handler(Looper.getMainLooper()).postDelayed({
        finishAffinity()
        exitProcess(-1)
      }, 3000)
      return
    }

    // GlobalScope is not tied to this activity, so the coroutine keeps running if the activity
    // goes away.
    GlobalScope.launch(Dispatchers.IO) {
      // Becomes "0" only in the catch branch, which later stops the flow before the consent step.
      var canuse = "1"
      var vpnextra = ""
      var vpnextraendpoint = ""
      var vpnextrainfo = ""
      var vpnextralist = ""
      var vpnfree = ""
      var vpngate = ""
      var vpndns = ""
      try {
        val packageName = applicationContext.packageName
        // The last part is the name of the Build.VERSION_CODES field at index SDK_INT, found by
        // reflection.
        val mobileName = "${Build.MANUFACTURER} ${Build.MODEL} ${Build.VERSION.RELEASE} ${Build.VERSION_CODES::class.java.fields[Build.VERSION.SDK_INT].name}"
        var userid = IronSource.getAdvertiserId(applicationContext)
        var androidId = Utils.MD5(userid)
        // Fall back to the locally stored UUID when no usable advertiser id is available
        if (userid == "" || userid.length < 36) {
          // The UUID preference is only created further down this coroutine.
          androidId = Utils.MD5(PreferenceManager.getDefaultSharedPreferences(applicationContext).getString("UUID", "").toString())
          userid = PreferenceManager.getDefaultSharedPreferences(applicationContext).getString("UUID", "").toString()
        }
        val postData = "versioncode="+applicationContext.getString(R.string.version)+"&packagename="+packageName+"&mobilename="+mobileName+"&androidid="+androidId+"&note=VPNSETUP"
        val encrypted = Utils.encrypt(postData, "IlVpnSydetiaAesKey32CharsLong!00")
        val url =
            URL("https://api.example/repository/vpnrequestmobile.php?message="+encrypted.replace("+", ""))
        // This is a blocking read, which is why the work is on the IO dispatcher. Any exception,
        // including a reply with fewer than 16 fields, goes to the cached fallback.
        val data = url.readBytes()
        val output = String(data)
        var split = output.split(',')
        vpnextra = split[0]
        vpnextraendpoint = split[1]
        vpnextrainfo = split[2]
        vpnextralist = split[3]
        vpnfree = split[4]
        vpngate = split[5]
        vpndns = split[6]
        editor.putString("VPNGATECFG", split[8])
        editor.putString("", split[9])
        editor.putString("", split[10])
        if (pref.getString("DISABLEADS", "").toString() == "") {
          editor.putString("DISABLEADS", "0")
        }
        if (pref.getString("DISABLEGAMADS", "").toString() == "") {
          editor.putString("DISABLEGAMADS", "0")
        }
        if (pref.getString("DISABLEGAMNATIVEADS", "").toString() == "") {
          editor.putString("DISABLEGAMNATIVEADS", "0")
        }

        if (pref.getString("DISABLEADMOBNATIVEADS", "").toString() == "") {
          editor.putString("DISABLEADMOBNATIVEADS", "0")
        }
        if (pref.getString("ADSRATIO", "").toString() == "") {
          editor.putString("ADSRATIO", "0")
        }

        editor.putString("DISABLEADS", split[11])
        editor.putString("DISABLEGAMADS", split[12])
        editor.putString("DISABLEGAMNATIVEADS", split[13])
        editor.putString("DISABLEADMOBNATIVEADS", split[14])
        editor.putString("ADSRATIO", split[15])
      } catch (ex : Exception) {
        // Switches to the main thread so the Toast can be shown.
        withContext(Dispatchers.Main) {
          vpnextra = pref.getString("VPNEXTRA", "").toString()
          vpnextraendpoint = pref.getString("VPNEXTRAENDPOINT", "").toString()
          vpnextrainfo = pref.getString("VPNEXTRAINFO", "").toString()
          vpnextralist = pref.getString("VPNEXTRALIST", "").toString()
          vpnfree = pref.getString("VPNFREE", "").toString()
          // VPNGATE is saved as extra + free + gate, so removing the first two recovers the gate
          // part, e.g. "A" + "B" + "C" stored as "ABC" gives "C".
          vpngate = pref.getString("VPNGATE", "").toString().removePrefix(vpnextra + vpnfree)
          vpndns = pref.getString("VPNDNS", "").toString()
          Toast.makeText(applicationContext, "Unable to connect to our system, please check your internet connection!", Toast.LENGTH_LONG).show()
          canuse = "0"
        }
      }

      // Written on both paths, so a successful fetch refreshes the cache that a later failed start
      // reads.
      editor.putString("VPNEXTRA", vpnextra)
      editor.putString("VPNEXTRAENDPOINT", vpnextraendpoint)
      editor.putString("VPNEXTRAINFO", vpnextrainfo)
      editor.putString("VPNEXTRALIST", vpnextralist)
      editor.putString("VPNFREE", vpnfree)
      editor.putString("VPNGATE", vpnextra + vpnfree + vpngate)
      editor.putString("VPNDNS", vpndns)

      // The defaults apply only when both entries are empty; if one is set, both are loaded as
      // stored.
      if (pref.getString("SETUPDNS1","").toString() == "" && pref.getString("SETUPDNS2","").toString() == "") {
        setupdns1 = "8.8.8.8"
        setupdns2 = "8.8.4.4"

        editor.putString("SETUPDNS1", "8.8.8.8")
        editor.putString("SETUPDNS2", "8.8.4.4")
      } else {
        setupdns1 = pref.getString("SETUPDNS1","").toString()
        setupdns2 = pref.getString("SETUPDNS2","").toString()
      }

      if (pref.getString("UUID","").toString() == "")  {
        editor.putString("UUID", UUID.randomUUID().toString())
      }
      // apply() updates the in-memory preferences at once, so the reads below see these values.
      editor.apply()

      // When DISABLEADS is still empty, the start time is recorded and the flow stops on this
      // screen without opening the server list.
      if (pref.getString("DISABLEADS", "").toString() == "") {
        editor.putString("UNIXTIME", (System.currentTimeMillis() / 1000L).toString())
        editor.apply()
        return@launch
      } else {
        disabledads = pref.getString("DISABLEADS", "").toString().toInt()
        disabledgamads = pref.getString("DISABLEGAMADS", "").toString().toInt()
        disabledgamnativeads = pref.getString("DISABLEGAMNATIVEADS", "").toString().toInt()
        disabledadmobnativeads = pref.getString("DISABLEADMOBNATIVEADS", "").toString().toInt()
        adsratio = pref.getString("ADSRATIO", "").toString().toInt()

        // After a failed fetch the flow stops here, and UNIXTIME is left unchanged.
        if (canuse == "0") {
          return@launch
        }
        // LoadingConsentRequest is the block that runs on the main dispatcher.
        withContext(Dispatchers.Main, LoadingConsentRequest(this@LoadingActivity))
      }
    }
  }

  /**
   * Sets consent and privacy flags on IronSource and Vungle before MobileAds starts.
   */
  internal fun initializeMobileAdsSdk() {
    if (isMobileAdsInitializeCalled.getAndSet(true)) {
      return
    }
    IronSource.setConsent(true);
    IronSource.setMetaData("do_not_sell", "true");
    VunglePrivacySettings.setGDPRStatus(true, "1.0.0");
    VunglePrivacySettings.setCCPAStatus(true);
    // Initialize the Google Mobile Ads SDK.
    MobileAds.initialize(this) {}
  }

  /**
   * Stamping UNIXTIME here is what makes a relaunch within 30 seconds get refused.
   */
  internal fun load() {
    if (isLoaded) {
      return
    }
    isLoaded = true
    val appPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
    val editor = appPreferences.edit()
    editor.putString("UNIXTIME", (System.currentTimeMillis() / 1000L).toString())
    editor.apply()
    startActivity(Intent(this, ServersActivity::class.java))
    finish()
  }

  /**
   * Sends the action's string value to SstpVpnService as the Intent action.
   */
  private fun startVpnService(action: VpnAction) {
    applicationContext?.apply {
      startService(
          Intent(applicationContext, SstpVpnService::class.java).setAction(
              action.value
          )
      )
    }
  }

  /**
   * Disconnects SSTP and stops a running OpenVPN process, then closes every activity in the task
   * and ends the process. Errors are ignored so that the exit still happens.
   */
  override fun onBackPressed() {
    try {
      val vpnThread = OpenVPNThread()
      val vpnService = OpenVPNService()

      startVpnService(VpnAction.ACTION_DISCONNECT)
      if (vpnService.isConnected) {
        vpnThread.stopProcess()
      }
    } catch (ex : Exception) {
    }
    finishAffinity();
    exitProcess(-1)
  }

  override fun onResume() {
    super.onResume()
    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
  }

  /**
   * The same disconnect also runs when load() finishes this activity.
   */
  override fun onDestroy() {
    try {
      val vpnThread = OpenVPNThread()
      val vpnService = OpenVPNService()

      startVpnService(VpnAction.ACTION_DISCONNECT)
      if (vpnService.isConnected) {
        vpnThread.stopProcess()
      }
    } catch (ex : Exception) {
    }
    super.onDestroy()
  }
}
