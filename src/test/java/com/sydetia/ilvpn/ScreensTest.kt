/*
 * Drives the history, application filter, search and about screens through Robolectric, seeding
 * the default shared preferences before a screen starts and then asserting on the preferences,
 * toasts, dialogs and started intents that user actions leave behind. Each test begins with
 * startHost, which brings up the API server and the image provider. The helpers below press dialog
 * buttons and then idle the main looper, so queued work runs before the next assertion. Searchable
 * screens are driven through the search action view in their toolbar.
 */
package com.sydetia.ilvpn

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.SearchView
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import androidx.appcompat.app.AlertDialog as AppCompatAlertDialog

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @Before
    fun setUp() = startHost()

    /**
     * Builds the row view from the adapter itself, so the click does not depend on the list having
     * laid out its children.
     */
    private fun ListView.click(position: Int) = performItemClick(adapter.getView(position, null, this), position, 0)

    private fun search(toolbar: Toolbar, query: String) {
        // Idles first so that the options menu, and with it the search item, exists before its
        // action view is looked up. Passing false sets the text without submitting it, so only the
        // text-change listener reacts.
        idle()
        (toolbar.menu.findItem(R.id.action_search).actionView as SearchView).setQuery(query, false)
    }

    /**
     * The cast fails if the latest dialog is a platform AlertDialog; those are read through
     * ShadowAlertDialog instead.
     */
    private fun appCompatDialog() = ShadowDialog.getLatestDialog() as AppCompatAlertDialog

    private fun AppCompatAlertDialog.press(which: Int) {
        getButton(which).performClick()
        // Runs whatever the button posted before the caller asserts.
        idle()
    }

    @Test
    fun historyListsSearchesChoosesAndClears() {
        // Seeds two records separated by "•", each with five "↓"-separated fields. The second
        // record's host has no ":port", and the checks below expect it to come back as port 443.
        prefs().edit().putString("HISTORY", "sstp.example:4433↓JP↓time↓vpn↓secret•vpngate.example↓KR↓time↓user2↓pass2•").commit()
        val activity = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        val listView = activity.findViewById<ListView>(R.id.listView)
        assertEquals("Connection history (2)", activity.supportActionBar?.title)
        // No field holds a lowercase "kr", yet one row remains, so the filter must ignore case and
        // match the KR record.
        search(activity.findViewById(R.id.toolbarHistory), "kr")
        assertEquals(1, listView.adapter.count)

        listView.click(0)
        // The positive button of the row's dialog loads the record into the connection settings
        // and opens the dashboard.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The host is stored upper-cased under DOMAIN.
        assertEquals("VPNGATE.EXAMPLE", prefs().getString("DOMAIN", ""))
        assertEquals("443", prefs().getString("PORT", ""))
        assertEquals("user2", prefs().getString("USER", ""))
        assertEquals(DashboardActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        listView.click(0)
        // The neutral button leads to a second, AndroidX confirmation dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        appCompatDialog().press(DialogInterface.BUTTON_POSITIVE)
        // Reading with a null default shows that HISTORY is set to an empty string, not removed.
        assertEquals("", prefs().getString("HISTORY", null))
        assertTrue(activity.isFinishing)

        Robolectric.buildActivity(HistoryActivity::class.java).setup()
        // With the history empty, a fresh start of the screen only shows this toast.
        assertEquals("No connection history!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun applicationFilterChoosesAddsRefusesAndResets() {
        // Registers an installed package so the screen lists it.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addPackage("org.example.browser")
        prefs().edit().putString("DONOTSHOWAGAIN", "1").putString("MANUALPACKAGES", "org.example.custom↓").commit()
        val activity = Robolectric.buildActivity(ApplicationsActivity::class.java).setup().get()
        val listView = activity.findViewById<ListView>(R.id.listView)
        // Each row's item renders as name•package•state, and a manual package shows a fixed name
        // with state OK.
        val rows = (0 until listView.adapter.count).map { listView.adapter.getItem(it).toString() }
        assertTrue(rows.contains("(*) Custom Package•org.example.custom•OK"))
        assertTrue(rows.any { it.contains("•org.example.browser•") })
        assertEquals("Application filter (${rows.size})", activity.supportActionBar?.title)

        val browser = rows.indexOfFirst { it.contains("•org.example.browser•") }
        // Clicking the checkbox appends the package and "↓" to APPS. A row view built afresh then
        // shows it checked, so the checked state is not kept only in the old view.
        listView.adapter.getView(browser, null, listView).findViewById<CheckBox>(R.id.checkBoxApp).performClick()
        assertEquals("org.example.browser↓", prefs().getString("APPS", ""))
        assertTrue(listView.adapter.getView(browser, null, listView).findViewById<CheckBox>(R.id.checkBoxApp).isChecked)

        search(activity.findViewById(R.id.toolbarApps), "custom")
        assertEquals(1, listView.adapter.count)

        // The app's own package is refused with a toast. The other package is accepted, and no
        // toast is checked for it.
        for ((name, toast) in listOf("com.sydetia.ilvpn" to "Cannot add this app!", "org.example.added" to null)) {
            activity.onOptionsItemSelected(RoboMenuItem(R.id.action_manual))
            // The manual action first shows a dialog whose positive button opens a second dialog
            // holding the text field.
            appCompatDialog().press(DialogInterface.BUTTON_POSITIVE)
            val input = appCompatDialog()
            (input.findViewById<FrameLayout>(R.id.custom)!!.getChildAt(0) as EditText).setText(name)
            input.press(DialogInterface.BUTTON_POSITIVE)
            if (toast != null) assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
        // The accepted package is placed before the earlier one, and the refused one is absent.
        assertEquals("org.example.added↓org.example.custom↓", prefs().getString("MANUALPACKAGES", ""))

        activity.onOptionsItemSelected(RoboMenuItem(R.id.action_reset))
        // Reset, once confirmed, empties APPS and rebuilds the rows unchecked, with state RESET.
        appCompatDialog().press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("", prefs().getString("APPS", null))
        assertFalse(listView.adapter.getView(0, null, listView).findViewById<CheckBox>(R.id.checkBoxApp).isChecked)
        assertTrue(listView.adapter.getItem(0).toString().endsWith("•RESET"))
    }

    @Test
    fun searchAddsTheTappedPackage() {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addPackage("org.example.browser")
        val activity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val listView = activity.findViewById<ListView>(R.id.listView)
        search(activity.findViewById(R.id.toolbarSearch), "browser")
        assertEquals(1, listView.adapter.count)
        listView.click(0)
        // Tapping the single search result stores it as a manual package and closes the screen.
        assertEquals("org.example.browser↓", prefs().getString("MANUALPACKAGES", ""))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aboutShowsTheLogoAndOpensTheStoreAndPages() {
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        // The image library loads the logo off the main thread, so the test waits until the view
        // has a drawable.
        waitFor { activity.findViewById<ImageView>(R.id.imageViewLogo).drawable }
        for ((button, page) in listOf(
            R.id.buttonRate to "https://play.google.com/store/apps/details?id=com.sydetia.ilvpn",
            R.id.buttonPrivacy to "https://vpnvendor.example/privacy-policy/",
            R.id.buttonLicense to "https://vpnvendor.example/repository/oss_licenses.html"
        )) {
            activity.findViewById<Button>(button).performClick()
            // nextStartedActivity removes each intent as it returns it, so every check reads the
            // intent its own click started.
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(page, intent.dataString)
        }
    }
}
