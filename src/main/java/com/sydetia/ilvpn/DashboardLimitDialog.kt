/*
 * Shows a dismissible Limit alert with one Close button; it builds and shows a dialog, so it must
 * run on the main thread.
 */
package com.sydetia.ilvpn

import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.CoroutineScope

// LIMIT: tells the user the usage limit is reached
internal class DashboardLimitDialog(
    private val activity: DashboardActivity,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val alert = AlertDialog.Builder(activity)
            .setMessage("You have reached the usage limit, please try again later.")
            .setPositiveButton("Close", null)
            .create()
        alert.setTitle("Limit")
        alert.show()
        // The window exists only after show(), so its background is set then.
        alert.window?.setBackgroundDrawableResource(R.drawable.custom_dialog)
    }
}
