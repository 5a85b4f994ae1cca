/*
 * Shows an Update alert that back presses and outside taps cannot dismiss; Update opens the app's
 * store page through ACTION_VIEW and Cancel only closes it.
 */
package com.sydetia.ilvpn

import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.CoroutineScope

// UPDATE: asks the user to update the app from its store page
internal class DashboardUpdateDialog(
    private val activity: DashboardActivity,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val alert = AlertDialog.Builder(activity)
            .setMessage("A new version of IL VPN is available, please update the app to keep using it.")
            .setCancelable(false)
            .setPositiveButton("→ Update") { _, _ ->
                activity.startActivity(
                    Intent(
                        Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.sydetia.ilvpn")
                    )
                )
            }
            .setNegativeButton("Cancel", null)
            .create()
        alert.setTitle("Update")
        alert.show()
        // Set after show(), once the dialog window exists.
        alert.window?.setBackgroundDrawableResource(R.drawable.custom_dialog)
    }
}
