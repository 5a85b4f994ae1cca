/*
 * Shows each HISTORY entry as its first three ↓ fields (host:port, domain and time) joined by
 * dots, leaving user and password off the screen.
 */
package com.sydetia.ilvpn

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

// Rows of connection history entries: host[:port], country and time
class ListAdapterHistory(context: Context, items: List<String>) : ArrayAdapter<String>(context, R.layout.list_item_history, items) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The default row view from the layout is reused and only its text replaced.
        val view = super.getView(position, convertView, parent) as TextView
        view.text = getItem(position).toString().split("↓").take(3).joinToString("  ·  ")
        return view
    }
}
