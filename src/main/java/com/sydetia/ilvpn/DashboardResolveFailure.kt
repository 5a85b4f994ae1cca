/*
 * When IP resolution fails, this clears the shared ipaddr, resets the button label, stops the VPN
 * service and its thread, then shows a short toast.
 */
package com.sydetia.ilvpn

import android.widget.Button
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

internal class DashboardResolveFailure(
    private val buttonControl: Button,
    private val activity: DashboardActivity,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        ipaddr = ""
        buttonControl.text = "DISCONNECT"
        // Stop errors are ignored so that the toast below is still shown.
        try {
            activity.startVpnService(VpnAction.ACTION_DISCONNECT)
            activity.vpnThread.stopProcess()
        }
        catch (e: Exception) {}
        Toast.makeText(activity.getApplicationContext(), "Failed to resolve IP address!", Toast.LENGTH_SHORT).show()
    }
}
