/*
 * Robolectric tests for the settings screen and the data-access rationale screen. The first test
 * goes from MainActivity's drawer to SettingsActivity, picks a theme in the list dialog, and
 * returns. It then checks that the main screen's background follows the new theme. The second
 * checks that every preference exists unset and that AppPreferences reads matching defaults. The
 * third resolves the system's permission-usage intent to DataAccessRationaleActivity and checks
 * the text it shows.
 */
package com.quasarel.bluetoothscanner

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.preference.CheckBoxPreference
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.PreferenceManager
import android.os.Looper
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.quasarel.bluetoothscanner.preferences.AppPreferences
import app.theme.ColorTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsAndRationaleTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Preference keys are string resources, so tests look preferences up by the same resource the
     * screen uses.
     */
    private fun key(id: Int) = app.getString(id)

    /**
     * The settings screen uses the framework PreferenceFragment held in R.id.content; the cast
     * fails if anything else is there.
     */
    private fun settingsFragment(activity: SettingsActivity) =
        activity.fragmentManager.findFragmentById(R.id.content) as PreferenceFragment

    /** Clicks the preference's row in the settings list, as a finger does. */
    private fun clickRow(fragment: PreferenceFragment, preference: Preference) {
        val list = fragment.view!!.findViewById<ListView>(android.R.id.list)
        // Identity (===) finds the adapter position of this exact Preference object; first()
        // throws NoSuchElementException if the preference is not a row of this list.
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it) === preference }
        // A null view is enough for performItemClick to reach the list's item-click listener,
        // which opens a ListPreference's dialog just like a tap.
        list.performItemClick(null, position, list.adapter.getItemId(position))
    }

    /**
     * Reads the single fill colour of the drawer's GradientDrawable; the !! fails if the drawable
     * was given gradient colours instead of one colour.
     */
    private fun backgroundColor(main: MainActivity) =
        (main.findViewById<DrawerLayout>(R.id.drawer_layout).background as GradientDrawable).color!!.defaultColor

    @Test
    fun themeChosenInSettingsFromDrawerRecolorsMainScreen() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        // Before any choice, the main screen uses the dark background.
        assertEquals(ContextCompat.getColor(app, R.color.color_background_dark), backgroundColor(main))

        // Triggers the drawer's settings item as if chosen; Robolectric records the for-result
        // start instead of launching the activity.
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_settings, 0)
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(SettingsActivity::class.java.name, started.intent.component!!.className)

        // The recorded intent is used to build SettingsActivity by hand, because Robolectric does
        // not start it.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, started.intent).setup().get()
        val fragment = settingsFragment(settings)
        val theme = fragment.findPreference(key(R.string.pref_key_select_theme)) as ListPreference
        clickRow(fragment, theme)
        // Lets the posted dialog-showing work run before the dialog is read.
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(theme.dialog as AlertDialog).clickOnItem(1) // "Black"
        shadowOf(Looper.getMainLooper()).idle()
        // The summary shows the chosen entry's label only after the looper has run the change.
        assertEquals("Black", theme.summary)
        settings.onSupportNavigateUp()
        assertTrue(settings.isFinishing)

        // The result is RESULT_CANCELED with no data, so the recolouring below does not depend on
        // the result code.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idle() // the main screen is rebuilt
        // The activity is taken again from the controller, not from main, since the screen is
        // rebuilt.
        val shown = controller.get()
        assertEquals(ContextCompat.getColor(app, R.color.color_background_black), backgroundColor(shown))
    }

    @Test
    fun settingsScreenHoldsEveryKeyWithTheDefaultsAppPreferencesAssumes() {
        val fragment = settingsFragment(Robolectric.buildActivity(SettingsActivity::class.java).setup().get())
        val booleans = listOf(R.string.pref_key_auto_restart_scan, R.string.pref_key_auto_start_scan_when_app_starts,
            R.string.pref_key_enable_compact_view, R.string.pref_key_force_portrait_mode,
            R.string.pref_key_help_in_user_experience, R.string.pref_key_show_hidden_devices_from_search)
        for (id in booleans) {
            // The key is the assertion message, so a failure names the preference.
            assertFalse(key(id), (fragment.findPreference(key(id)) as CheckBoxPreference).isChecked)
        }
        for (id in listOf(R.string.pref_key_select_theme, R.string.pref_key_select_language,
            R.string.pref_key_portrait_mode_columns, R.string.pref_key_landscape_mode_columns)) {
            // as? turns a missing or non-list preference into null, so assertNotNull fails and
            // names the key.
            assertNotNull(key(id), fragment.findPreference(key(id)) as? ListPreference)
        }
        // The screen stored its defaults; AppPreferences reads the same values it assumes unset.
        val prefs = AppPreferences(app)
        assertEquals(ColorTheme.DARK, prefs.colorTheme)
        assertEquals("def", prefs.selectedLanguage)
        assertEquals(1, prefs.portraitModeColumns)
        assertEquals(2, prefs.landscapeModeColumns)
        // One check covers all six flags; any true one fails it, but the message does not say
        // which.
        assertFalse(prefs.isCompactViewEnabled || prefs.isAutoRestartScan || prefs.isAutoStartScanWhenAppStarts
            || prefs.isForcePortraitMode || prefs.isHelpInUserExperience || prefs.isShowHiddenDevicesFromSearch)

        // A stored theme the list does not offer falls back to dark.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(key(R.string.pref_key_select_theme), "Black").commit()
        // Choosing "Black" in the list gave a black screen above, yet this stored "Black" reads as
        // DARK, so the list stores a value other than its label; commit() writes before the read.
        assertEquals(ColorTheme.DARK, prefs.colorTheme)
    }

    @Test
    fun systemOpensDataAccessRationaleThroughManifestEntry() {
        // setPackage limits resolution to this app's own activities.
        val intent = Intent(Intent.ACTION_VIEW_PERMISSION_USAGE).setPackage(app.packageName)
        // MATCH_DEFAULT_ONLY matches only filters that carry CATEGORY_DEFAULT; !! fails if none
        // resolves.
        val info = app.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)!!.activityInfo
        assertEquals(DataAccessRationaleActivity::class.java.name, info.name)
        // Only a holder of this permission (the system) may open it.
        assertEquals("android.permission.START_VIEW_PERMISSION_USAGE", info.permission)

        // Makes the intent explicit to the resolved activity, so the activity receives the same
        // intent the system would deliver.
        intent.setClassName(info.packageName, info.name)
        val activity = Robolectric.buildActivity(DataAccessRationaleActivity::class.java, intent).setup().get()
        val text = activity.findViewById<TextView>(R.id.tvDataAccessRationaleDesc).text.toString()
        // The description is two strings joined by one newline, in this order.
        assertEquals(app.getString(R.string.permission_explanation_content_nearby_devices) + "\n"
            + app.getString(R.string.permission_explanation_content_more), text)
    }
}
