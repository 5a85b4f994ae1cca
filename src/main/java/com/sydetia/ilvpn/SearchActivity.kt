/*
 * Shows every installed package name in a list that the toolbar search narrows by substring;
 * tapping a name prepends it to MANUALPACKAGES and closes the screen. The full sorted list stays
 * in itemList, so each query filters from all packages rather than from the previous result.
 */
package com.sydetia.ilvpn

import android.os.Bundle
import android.view.Menu
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.SearchView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.preference.PreferenceManager
import java.util.Locale

// Lists the installed packages; tapping one adds it to the custom packages
class SearchActivity : AppCompatActivity() {
    private var itemList = listOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        setSupportActionBar(findViewById(R.id.toolbarSearch))
        findViewById<Toolbar>(R.id.toolbarSearch).setTitleTextColor(ContextCompat.getColor(this, R.color.ic_launcher_background))
        supportActionBar?.run {
            title = "Search package"
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }

        // Flag 0 asks for no extra metadata; the names are then sorted alphabetically.
        itemList = packageManager.getInstalledApplications(0).map { it.packageName }.sorted()
        val listView = findViewById<ListView>(R.id.listView)
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, itemList)
        // The name is read from whichever adapter is currently set, so taps still match after a
        // filter has replaced it.
        listView.setOnItemClickListener { parent, _, position, _ ->
            val pac = parent.getItemAtPosition(position).toString()
            // This app itself cannot be added
            if (pac.contains("sydetia")) {
                Toast.makeText(applicationContext, "Cannot add this app!", Toast.LENGTH_SHORT).show()
                return@setOnItemClickListener
            }
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            // Prepends "pkg↓" to the stored text, so "b↓" becomes "a↓b↓"; a name already present
            // is added again.
            sharedPref.edit().putString("MANUALPACKAGES", "${pac}↓${sharedPref.getString("MANUALPACKAGES", "")}").apply()
            finish()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search, menu)
        val searchView: SearchView = menu.findItem(R.id.action_search).actionView as SearchView
        // Lets the search field take the whole toolbar width.
        searchView.maxWidth = Integer.MAX_VALUE
        searchView.queryHint =
            HtmlCompat.fromHtml("<font color=#C0C0C0>Type search here...</font>", HtmlCompat.FROM_HTML_MODE_LEGACY)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Returning false leaves submit to the default handling; filtering already happens
                // as the text changes.
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // The query is lowercased with the root locale and matched as a substring of each
                // package name.
                val filtered = itemList.filter { it.contains(newText.toString().lowercase(Locale.ROOT)) }
                // A new adapter is set on each keystroke; an empty query matches every name.
                findViewById<ListView>(R.id.listView).adapter = ArrayAdapter(this@SearchActivity, android.R.layout.simple_list_item_1, filtered)
                return true
            }
        })
        return true
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
