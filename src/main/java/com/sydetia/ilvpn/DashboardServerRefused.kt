package com.sydetia.ilvpn

import android.content.Intent
import android.content.SharedPreferences
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

// INVALID: the server refused this client, so the chosen server is cleared and the server list shown again
internal class DashboardServerRefused(
    private val editor: SharedPreferences.Editor,
    private val activity: DashboardActivity,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        Toast.makeText(activity.getApplicationContext(), "The server refused this client, please choose another server!", Toast.LENGTH_LONG).show()
        // The chosen-server keys are removed so the dashboard cannot reconnect to the refused
        // server; finish() keeps Back from returning to it.
        for (key in listOf("DOMAIN", "HOST", "PORT", "USER", "PASS")) {
            editor.remove(key)
        }
        editor.apply()
        activity.startActivity(Intent(activity, ServersActivity::class.java))
        activity.finish()
    }
}
