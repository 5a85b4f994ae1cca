package com.sydetia.ilvpn

import android.content.SharedPreferences

// Reloads the server list from VPNGATE; a reply without any entry keeps the list already offered
fun saveVpnPreferences(activity: ServersActivity, prefs: SharedPreferences) {
    // Each entry ends with "•", so dropLast removes the empty piece after the last one; an empty
    // VPNGATE yields no entries.
    val servers = prefs.getString("VPNGATE", "").toString().split("•").dropLast(1)
    if (servers.isNotEmpty()) {
        activity.dialogItemsArray.element = servers.toTypedArray()
    }
    activity.showServers()
}
