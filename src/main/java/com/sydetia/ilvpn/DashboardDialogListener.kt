/*
 * Adapts Android's DialogInterface.OnClickListener to DashboardActivity's class-level
 * onDialogClick handler, which receives the activity, views, preferences and editor captured at
 * construction together with the clicked dialog and button index.
 */
package com.sydetia.ilvpn

import android.content.DialogInterface
import android.content.SharedPreferences
import android.widget.Button
import android.widget.Switch
import android.widget.TextView

/*
forwards dialog button clicks to DashboardActivity
*/

class DashboardDialogListener(private val activity: DashboardActivity, private val switchView: Switch, private val actionButton: Button, private val editText: TextView, private val preferences: SharedPreferences, private val editor: SharedPreferences.Editor) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        DashboardActivity.onDialogClick(activity, switchView, actionButton, editText, preferences, editor, dialog, which)
    }
}
