/*
 * Shows a list of apps and lets the user keep a set of package names entered by hand, all stored
 * in the default shared preferences. Each list row is one string of the form
 * "label•package•status". onCreate and list() rebuild the list from the stored custom packages
 * plus the PackageManager results, then sort it. The search box filters that shared itemList, the
 * menu switches between all apps and user apps, and manual() opens a chain of dialogs that edit
 * the "MANUALPACKAGES" preference. Every dialog is styled only after show(), once its window and
 * buttons exist.
 */
package com.sydetia.ilvpn

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.SearchView
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.preference.PreferenceManager

import java.util.Collections

/**
 * The screen holds one mutable list that onCreate and list() fill and the search listener filters;
 * the reset action builds its own separate list.
 */
class ApplicationsActivity : AppCompatActivity() {

    /**
     * Holds the current full set of row strings; list() clears and refills it in place, and search
     * reads it to make filtered copies.
     */
    private var itemList = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_applications)
        setSupportActionBar(findViewById(R.id.toolbarApps))
        findViewById<Toolbar>(R.id.toolbarApps).setTitleTextColor(
            ContextCompat.getColor(this,
                R.color.ic_launcher_background
            )
        )
        supportActionBar?.apply {
            title = "Application filter"
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(applicationContext)

        val listView = findViewById<ListView>(R.id.listView)

        // Cleans the stored value by removing carriage returns, newlines, square brackets and
        // spaces; every reader of "MANUALPACKAGES" in this class repeats the same chain.
        val pac = sharedPref.getString("MANUALPACKAGES", "").toString().replace("\r", "").replace("\n", "").replace("[", "").replace("]", "").replace(" ", "")

        // Entries are separated by "↓", and new ones are written as "name↓", so splitting leaves a
        // trailing empty piece; the empty check drops it, and an empty or missing preference adds
        // no rows.
        for(item in pac.split("↓")) {
            if (item != "") {
                // Custom rows use a fixed label, so after sorting they group together ahead of any
                // label that starts with a letter or digit, because '(' sorts before those
                // characters.
                itemList.add("(*) Custom Package"+'•'+item+'•'+"OK")
            }
        }

        val pm: PackageManager = packageManager
        // Passing 0 asks for no extra flags; on Android 11 and later this only returns packages
        // visible to this app, which is why the manual list exists.
        val packages: MutableList<ApplicationInfo> = pm.getInstalledApplications(0)
        for (packageInfo in packages) {
            // Apps without FLAG_SYSTEM are user-installed; the second test also admits system apps
            // that have received an update.
            if (packageInfo.flags and ApplicationInfo.FLAG_SYSTEM == 0 ) {
                itemList.add(packageInfo.loadLabel(pm).toString()+'•'+packageInfo.packageName+'•'+"OK")
            }
            if ((packageInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)!= 0) {
                itemList.add(packageInfo.loadLabel(pm).toString()+'•'+packageInfo.packageName+'•'+"OK")
            }
        }

        // Natural String order compares the whole row, so rows are ordered by label first and then
        // by package name.
        Collections.sort(itemList)
        listView.adapter = ListAdapterApplications(this, itemList)
        supportActionBar?.apply {
            // The count covers custom rows as well as installed apps.
            title = "Application filter (${itemList.size})"
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.applications, menu)
        menuInflater.inflate(R.menu.search, menu)

        val searchItem = menu.findItem(R.id.action_search)
        val searchView: SearchView = searchItem.actionView as SearchView
        searchView.maxWidth = Int.MAX_VALUE
        // The hint is HTML so it can be drawn in a grey colour.
        searchView.queryHint = HtmlCompat.fromHtml("<font color = #AAAAAA>Type search here...</font>", HtmlCompat.FROM_HTML_MODE_LEGACY)

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }
            override fun onQueryTextChange(newText: String): Boolean {
                // Case-insensitive substring test on the whole row, so typing part of a package
                // name or of the status text also matches; an empty query keeps every row.
                val filteredList = itemList.filter { it.lowercase() .contains(newText.lowercase()) }
                val adapterApp = ListAdapterApplications(
                    this@ApplicationsActivity, filteredList
                )
                val listView = findViewById<ListView>(R.id.listView)
                // Clearing the adapter before setting the new one forces the ListView to drop its
                // old rows.
                listView.adapter = null
                listView.adapter = adapterApp
                return true
            }
        })
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Mode 0 lists every installed app, including system apps.
            R.id.action_listall -> {
                list(0)
                true
            }
            // Mode 1 restores the default view used by onCreate.
            R.id.action_liststd -> {
                list(1)
                true
            }
            R.id.action_manual -> {
                manual()
                true
            }
            R.id.action_reset -> {
                val ctx = this
                val builder = AlertDialog.Builder(ctx)
                builder.setMessage("Do you want to reset all apps?")
                    .setCancelable(false)
                    .setPositiveButton("→ Agree") { _, _ ->
                        val sharedPref = PreferenceManager.getDefaultSharedPreferences(applicationContext)
                        val editor = sharedPref.edit()
                        // Clears these two keys but leaves "MANUALPACKAGES", so custom packages
                        // still appear after a reset.
                        editor.putString("APPS", "")
                        editor.putString("MANUAL", "")
                        editor.apply()

                        // This local list shadows the field, so the search box keeps filtering the
                        // list that was on screen before the reset.
                        val itemList = mutableListOf<String>()
                        val pac = sharedPref.getString("MANUALPACKAGES", "").toString().replace("\r", "").replace("\n", "").replace("[", "").replace("]", "").replace(" ", "")

                        for(it in pac.split("↓")) {
                            if (it != "") {
                                itemList.add("(*) Custom Package"+'•'+it+'•'+"RESET")
                            }
                        }

                        val listView = findViewById<ListView>(R.id.listView)
                        val pm: PackageManager = packageManager
                        val packages: MutableList<ApplicationInfo> = pm.getInstalledApplications(0)
                        for (packageInfo in packages) {
                            // Every installed app is listed with no system filter, each tagged
                            // "RESET" instead of "OK".
                            itemList.add(packageInfo.loadLabel(packageManager).toString()+'•'+packageInfo.packageName+'•'+"RESET")
                        }
                        Collections.sort(itemList)
                        val adapterApp = ListAdapterApplications(
                            this, itemList
                        )
                        listView.adapter = adapterApp
                        supportActionBar?.apply {
                            // Unlike the other list builders, this title has no count.
                            title = "Application filter"
                        }
                    }
                    .setNegativeButton("Cancel") { dialog, _ ->
                        dialog.cancel()
                    }
                val alert = builder.create()
                alert.setTitle("Confirm")
                alert.show()
                alert.window?.setBackgroundDrawableResource(R.drawable.custom_dialog);
                // Button colours are set after show(), because the dialog creates its buttons only
                // once it is shown.
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor( ContextCompat.getColor(ctx, R.color.colorAccent) )
                alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor( ContextCompat.getColor(ctx, R.color.colorMaster5) )
                alert.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor( ContextCompat.getColor(ctx, R.color.colorMaster15) )
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Opens the custom-package dialog, whose spinner lists the stored names. Add, Delete and
     * Search may call manual() again to reopen it with fresh data, while the Finish, Close and
     * Wipe actions call list(1) to refresh the main list.
     */
    private fun manual() {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val editor = sharedPref.edit()
        // Same cleaning and splitting as onCreate, but with empty pieces filtered out, so
        // itemsSize is the number of real names.
        val items = sharedPref.getString("MANUALPACKAGES", "").toString().replace("\r", "").replace("\n", "").replace("[", "").replace("]", "").replace(" ", "").split("↓").filter { it != "" }
        val itemsSize = items.size
        val ctx = this
        val spinner = Spinner(ctx, null, 0, R.style.Widget_AppCompat_Spinner_Underlined, Spinner.MODE_DROPDOWN)
        // Padding is in raw pixels, not dp.
        spinner.setPadding(48, 0, 48, 0)
        spinner.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // The adapter keeps the list read when the dialog opened, so it does not change until
        // manual() runs again.
        spinner.adapter = ArrayAdapter<String>(ctx, R.layout.support_simple_spinner_dropdown_item, items)

        val builder = AlertDialog.Builder(ctx)
        builder.setMessage("Since Android 11+, Google has limited access to installed apps on the device. So if the applications you need is not in the list, please add manually. List of packages ($itemsSize): ")
            .setView(spinner)
            .setCancelable(false)
            .setPositiveButton("→ Add") { _, _ ->
                val input = EditText(ctx)
                input.setRawInputType(InputType.TYPE_CLASS_TEXT)
                val inputAlert =  AlertDialog.Builder(ctx).setTitle("Add custom package")
                .setMessage("Enter the package name of the application, for example com.google.android.youtube, com.android.chrome, org.mozilla.firefox,...")
                .setView(input, 48, 0, 48, 0)
                    .setPositiveButton("→ Finish"
                ) { _, _ ->
                        val pac = input.text.toString()
                        // An empty entry saves nothing and only rebuilds the main list in mode 1.
                        if(pac != "") {
                            // This app itself cannot be added
                            if(pac.contains("sydetia")) {
                                Toast.makeText(applicationContext, "Cannot add this app!", Toast.LENGTH_SHORT).show()
                                return@setPositiveButton
                            }
                            // New names are put in front: with "a↓" stored, adding "b" writes
                            // "b↓a↓". A repeated name is stored again.
                            editor.putString("MANUALPACKAGES", "${pac}↓${sharedPref.getString("MANUALPACKAGES", "")}")
                            editor.apply()
                            // Reopening rebuilds the spinner from the just-saved value.
                            manual()
                        } else {
                            list(1)
                        }
                    }
                .setNegativeButton("Cancel", null)
                .setNeutralButton("Search", DialogInterface.OnClickListener { _, _ ->
                    val intent = Intent(ctx, SearchActivity::class.java)
                    // SearchActivity is started and the custom dialog is reopened right away, so
                    // it is shown again on return.
                    startActivity(intent)
                    manual()
                })
                .create()
                inputAlert.show()
                inputAlert.window?.setBackgroundDrawableResource(R.drawable.custom_dialog);
                inputAlert.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setTextColor(ContextCompat.getColor(ctx, R.color.colorAccent))
                inputAlert.getButton(DialogInterface.BUTTON_NEGATIVE)
                    .setTextColor(ContextCompat.getColor(ctx, R.color.colorMaster5))
                inputAlert.getButton(DialogInterface.BUTTON_NEUTRAL)
                    .setTextColor(ContextCompat.getColor(ctx, R.color.colorMaster15))

            }
            .setNegativeButton("Delete/Cancel") { dialog, _ ->
                try {
                    // The whole delete flow sits in a try block whose catch ignores any exception,
                    // so a failure there closes the dialog with no message.
                    val pkg = spinner.selectedItem.toString()
                    if(pkg != "") {
                        val alertBuilder = AlertDialog.Builder(ctx)
                        alertBuilder.setMessage("Do you want to delete:\n\n\"$pkg\"?")
                            .setCancelable(false)
                            .setPositiveButton("Close") { dialog, _ ->
                                dialog.cancel()
                                list(1)
                            }
                            .setNeutralButton("→ Delete") { _, _ ->
                                editor.putString("MANUALPACKAGES", sharedPref.getString("MANUALPACKAGES", "").toString().replace("${pkg}↓", ""))
                                editor.apply()
                            }
                        val alert = alertBuilder.create()
                        alert.setTitle("Confirm")
                        alert.show()
                        alert.window?.setBackgroundDrawableResource(R.drawable.custom_dialog);
                        alert.getButton(DialogInterface.BUTTON_POSITIVE)
                            .setTextColor(ContextCompat.getColor(ctx, R.color.colorAccent))
                        alert.getButton(DialogInterface.BUTTON_NEGATIVE)
                            .setTextColor(ContextCompat.getColor(ctx, R.color.colorMaster5))
                        alert.getButton(DialogInterface.BUTTON_NEUTRAL)
                            .setTextColor(ContextCompat.getColor(ctx, R.color.colorMaster15))
                    } else {
                        dialog.cancel()
                    }
                } catch(e: Exception) {}
            }
            .setNeutralButton("Wipe all") { _, _ ->
                val alertBuilder = AlertDialog.Builder(ctx)
                alertBuilder.setMessage("Do you want to delete them all?")
                    .setCancelable(false)
                    .setPositiveButton("→ Agree") { _, _ ->
                        editor.putString("MANUALPACKAGES", "")
                        editor.apply()
                        list(1)
                    }
                    .setNegativeButton("Cancel") { dialog, _ ->
                        dialog.cancel()
                    }
                val alert = alertBuilder.create()
                alert.setTitle("Confirm")
                alert.show()
                alert.window?.setBackgroundDrawableResource(R.drawable.custom_dialog);
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor( ContextCompat.getColor(ctx, R.color.colorAccent) )
                alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor( ContextCompat.getColor(ctx, R.color.colorMaster5) )
                alert.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor( ContextCompat.getColor(ctx, R.color.colorMaster15) )
            }
        val alert = builder.create()
        alert.setTitle("Custom")
        alert.show()
        alert.window?.setBackgroundDrawableResource(R.drawable.custom_dialog);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor( ContextCompat.getColor(ctx, R.color.colorAccent) )
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor( ContextCompat.getColor(ctx, R.color.colorMaster5) )
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor( ContextCompat.getColor(ctx, R.color.colorMaster15) )
    }

    // 0 lists all installed apps, 1 only user-installed and updated system apps
    private fun list(mode: Int) {
        // Both modes rebuild itemList in place, so the search box then filters the new contents.
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // Mode 0 adds every installed app with no flag test.
        if(mode == 0) {
            itemList.clear()
            val pac = sharedPref.getString("MANUALPACKAGES", "").toString().replace("\r", "").replace("\n", "").replace("[", "").replace("]", "").replace(" ", "").split("↓")
            for(item in pac) {
                if (item != "") {
                    itemList.add("(*) Custom Package"+'•'+item+'•'+"OK")
                }
            }
            val listView = findViewById<ListView>(R.id.listView)
            val pm: PackageManager = packageManager
            val packages: MutableList<ApplicationInfo> = pm.getInstalledApplications(0)
            for (packageInfo in packages) {
                itemList.add(packageInfo.loadLabel(packageManager).toString() + '•' + packageInfo.packageName + '•' + "OK")
            }
            Collections.sort(itemList)
            val adapterApp = ListAdapterApplications(
                this, itemList
            )
            listView.adapter = adapterApp
            supportActionBar?.apply {
                title = "Application filter (${itemList.size})"
            }
        }
        // Mode 1 uses the same flag tests as onCreate; any other mode value leaves the list and
        // screen unchanged.
        if(mode == 1) {
            itemList.clear()
            val pac = sharedPref.getString("MANUALPACKAGES", "").toString().replace("\r", "").replace("\n", "").replace("[", "").replace("]", "").replace(" ", "").split("↓")
            for(it in pac) {
                if (it != "") {
                    itemList.add("(*) Custom Package"+'•'+it+'•'+"OK")
                }
            }
            val listView = findViewById<ListView>(R.id.listView)
            val pm: PackageManager = packageManager
            val packages: MutableList<ApplicationInfo> = pm.getInstalledApplications(0)
            for (packageInfo in packages) {
                if (packageInfo.flags and ApplicationInfo.FLAG_SYSTEM == 0 ) {
                    itemList.add(packageInfo.loadLabel(pm).toString()+'•'+packageInfo.packageName+'•'+"OK")
                }
                if ((packageInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)!= 0) {
                    itemList.add(packageInfo.loadLabel(pm).toString()+'•'+packageInfo.packageName+'•'+"OK")
                }
            }
            Collections.sort(itemList)
            val adapterApp = ListAdapterApplications(
                this, itemList
            )
            listView.adapter = adapterApp
            supportActionBar?.apply {
                title = "Application filter (${itemList.size})"
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation closes the activity the same way Back does.
        onBackPressed()
        return true
    }

    override  fun onBackPressed() {
        // Back always finishes this activity directly.
        finish()
    }

    override  fun onResume() {
        super.onResume()
        // Sets a fade animation for the transition.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val editor = sharedPref.edit()
        // The notice appears only on API 30 and later, on every resume, until "DONOTSHOWAGAIN"
        // holds any non-empty value.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && sharedPref.getString("DONOTSHOWAGAIN", "").toString() == "") {
            val ctx = this
            val builder = AlertDialog.Builder(ctx)
            builder.setMessage("Since Android 11+, Google has limited access to installed apps on the device. So if the applications you need is not in the list, use the feature to manually add the package name (the menu in the upper right corner).")
                .setCancelable(false)
                .setPositiveButton("Close") { dialog, _ ->
                    dialog.cancel()
                }
                .setNegativeButton("Do not show again") { _, _ ->
                    editor.putString("DONOTSHOWAGAIN", "1")
                    editor.apply()
                }
            val alert = builder.create()
            alert.setTitle("Information")
            alert.show()
            alert.window?.setBackgroundDrawableResource(R.drawable.custom_dialog);
            alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor( ContextCompat.getColor(ctx, R.color.colorAccent) )
            alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor( ContextCompat.getColor(ctx, R.color.colorMaster5) )
            alert.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor( ContextCompat.getColor(ctx, R.color.colorMaster15) )
        }
    }
}
