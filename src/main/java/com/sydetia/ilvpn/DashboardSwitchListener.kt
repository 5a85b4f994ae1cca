/*
 * Bridges CompoundButton.OnCheckedChangeListener to DashboardActivity.onSwitchCheckedChanged,
 * which receives the views, preferences and editor fixed at construction plus the toggled button
 * and its new state; unlike the dialog listener, the text view here must be an EditText.
 */
package com.sydetia.ilvpn

import android.content.SharedPreferences
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Switch

/*
forwards switch check changes to DashboardActivity
*/

class DashboardSwitchListener(private val switchView: Switch, private val actionButton: Button, private val preferences: SharedPreferences, private val activity: DashboardActivity, private val editText: EditText, private val editor: SharedPreferences.Editor) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        DashboardActivity.onSwitchCheckedChanged(switchView, actionButton, preferences, activity, editText, editor, buttonView, isChecked)
    }
}
