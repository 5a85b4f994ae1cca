/*
 * Lists past connections stored as one '•'-separated string under the HISTORY preference. The user
 * can filter the list with a search box, and tapping an entry offers to reselect it or clear the
 * whole history. onCreate fills itemList once. The search listener always filters from that full
 * list, and both dialogs write back through one shared preferences editor.
 */
package com.sydetia.ilvpn

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.widget.ListView
import android.widget.SearchView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import java.util.Locale

class HistoryActivity : AppCompatActivity() {
    /**
     * The full parsed history. Search results are built from it but never replace it.
     */
    private var itemList = mutableListOf<String>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)

        val pref = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val editor = pref.edit()
        setSupportActionBar(findViewById(R.id.toolbarHistory))
        findViewById<Toolbar>(R.id.toolbarHistory).setTitleTextColor(ContextCompat.getColor(this, R.color.ic_launcher_background))
        supportActionBar?.run {
            title = "Connection history"
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }

        // Example: a stored value "h1:1↓a•h2:2↓b•" splits into three pieces, the last one empty
        // because the string ends with the separator. removeLast drops that piece, leaving two
        // rows and the title "Connection history (2)". An empty or missing value skips the adapter
        // and only shows the toast.
        if(pref.getString("HISTORY","").toString() != ""){
            itemList = pref.getString("HISTORY","").toString().split("•") as MutableList<String>
            itemList.removeLast()
            findViewById<ListView>(R.id.listView).adapter =
                ListAdapterHistory(
                    this,
                    itemList
                )
            supportActionBar?.title = "Connection history (${itemList.size})"
        }else {
            Toast.makeText(applicationContext, "No connection history!", Toast.LENGTH_SHORT).show()
        }

        // Line breaks are stripped before splitting on '↓'. The first field is the text shown in
        // the dialog, and the whole field list goes to saveServer.
        findViewById<ListView>(R.id.listView).setOnItemClickListener { parent, view, position, id ->
            val item = parent.getItemAtPosition(position).toString()
                .replace("\r", "")
                .replace("\n", "")
                .split("↓")
            val hostPort = item[0]
            val builder = AlertDialog.Builder(this)
            builder.setMessage("Do you want to reselect this server or delete all connection history?\n\n$hostPort")
                .setCancelable(false)
                .setPositiveButton("→ Choose"){dialog, id ->
                    saveServer(editor, item)

                    val intent = Intent(this, DashboardActivity::class.java)
                    // REORDER_TO_FRONT brings an existing DashboardActivity in the task forward
                    // instead of stacking a new one on top.
                    intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    startActivity(intent)
                }
                .setNeutralButton("Clear") { _, _ ->
                    val clear = androidx.appcompat.app.AlertDialog.Builder(this)
                    clear.setMessage("Do you want to clear connection history?")
                        .setCancelable(false)
                        .setPositiveButton("→ Agree") { _, _ ->
                            editor.putString("HISTORY","")
                            editor.apply()
                            finish()
                        }
                        .setNegativeButton("Cancel") { dialog, _ ->
                            dialog.cancel()
                        }
                    val clearAlert = clear.create()
                    clearAlert.setTitle("Confirm")
                    clearAlert.show()
                    // The window background and button colors are set after show, because
                    // getButton only returns the buttons once the dialog has been created.
                    clearAlert.window?.setBackgroundDrawableResource(R.drawable.custom_dialog)
                    clearAlert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
                    clearAlert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.colorMaster5))
                    clearAlert.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(this, R.color.colorMaster15))
                }
                .setNegativeButton("Cancel") { dialog, id ->
                    dialog.cancel()
                }
            val alert: AlertDialog = builder.create()
            alert.setTitle("Confirm")
            alert.show()
            // Same styling as the clear dialog, applied after show for the same reason.
            alert.window?.setBackgroundDrawableResource(R.drawable.custom_dialog)
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
            alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.colorMaster5))
            alert.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(this, R.color.colorMaster15))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search, menu)
        val searchView: SearchView = menu.findItem(R.id.action_search).actionView as SearchView
        searchView.maxWidth = Integer.MAX_VALUE
        searchView.queryHint =
            HtmlCompat.fromHtml("<font color=#C0C0C0>Type search here...</font>", HtmlCompat.FROM_HTML_MODE_LEGACY)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Returning false leaves submit handling to the SearchView default; filtering
                // already happens as the text changes.
                return false
            }

            // Case-insensitive substring match under Locale.ROOT, so results don't change with the
            // device language. An empty query matches every entry and restores the full list.
            override fun onQueryTextChange(newText: String?): Boolean {
                val arrayList: ArrayList<String> = ArrayList()
                for (str in itemList) {
                    if (str.lowercase(Locale.ROOT).contains(newText.toString().lowercase(Locale.ROOT))) {
                        arrayList.add(str)
                    }
                }
                val listAdapterHistory =
                    ListAdapterHistory(
                        this@HistoryActivity,
                        arrayList
                    )
                // Each keystroke builds a new adapter over the filtered copy and swaps it into the
                // list view.
                val listView = findViewById<ListView>(R.id.listView)
                listView.adapter = null
                listView.adapter = listAdapterHistory
                return true
            }
        })
        return true
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar up arrow goes through onBackPressed, which here only finishes the activity.
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        finish()
    }

    override fun onResume() {
        super.onResume()
        // Fade transition on every resume, matching the about screen.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }
}
