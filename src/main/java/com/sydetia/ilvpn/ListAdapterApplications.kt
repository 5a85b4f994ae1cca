/*
 * Binds each application row and keeps its check box in step with the APPS preference, which
 * ControlClient turns into the allowed packages.
 */
package com.sydetia.ilvpn

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.TextView
import androidx.preference.PreferenceManager

// Rows of "label•package•OK|RESET"; the check box chooses the package for APPS
class ListAdapterApplications(context: Context, items: List<String>) : ArrayAdapter<String>(context, R.layout.list_item_application, items) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.list_item_application, parent, false)
        // Rows have the form label•package•flag.
        val item = getItem(position).toString().split("•")
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        view.findViewById<TextView>(R.id.textViewLabel).text = item[0]
        view.findViewById<TextView>(R.id.textViewPackage).text = item[1]

        val checkBox = view.findViewById<CheckBox>(R.id.checkBoxApp)
        // Cleared first because a recycled view still carries the previous row's listener, which
        // setting isChecked would fire.
        checkBox.setOnCheckedChangeListener(null)
        // A RESET flag shows the box unchecked whatever APPS holds; otherwise the package must
        // match one ↓ piece exactly.
        checkBox.isChecked = item[2] != "RESET" && sharedPref.getString("APPS", "").toString().split("↓").contains(item[1])
        checkBox.setOnCheckedChangeListener { _, isChecked ->
            val others = sharedPref.getString("APPS", "").toString().replace("${item[1]}↓", "")
            sharedPref.edit().putString("APPS", if (isChecked) "$others${item[1]}↓" else others).apply()
        }
        return view
    }
}
