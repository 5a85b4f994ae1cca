/*
 * Stores the host and port from the two references as the chosen server and reconnects; in the
 * test, a check answer of SWAP|sstp.example|4434 leaves HOST sstp.example and PORT 4434, while
 * DOMAIN keeps its old value.
 */
package com.sydetia.ilvpn

import androidx.preference.PreferenceManager
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

// SWAP: moves to the server the check names and connects again
internal class DashboardServerSwap(
    private val activity: DashboardActivity,
    private val ip: AtomicReference<String?>,
    private val port: AtomicReference<String?>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val editor = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit()
        editor.putString("HOST", ip.get())
        editor.putString("PORT", port.get())
        editor.apply()
        activity.connect()
    }
}
