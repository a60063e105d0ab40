/*
 * Drives the stratum server picker dialog and the stratum settings screen under Robolectric, the
 * way a user taps through them. open() records each activity's controller so that closeScreens can
 * tear every screen down after the test. pick() is the path most tests share: it finds the picker
 * dialog by its fragment tag, waits for the region catalog to load, selects a region, a security
 * mode and a port, reads the URI preview and taps Apply. The assertions then check the visible
 * fields, the saved preferences and the values handed to the picker callback. The last test calls
 * StratumRepository directly with a back-dated cache to check when cached data is used instead of
 * the built-in list.
 */
package net.velvebex.hoodroid.ui

import android.content.Context
import android.os.Looper
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import kotlinx.coroutines.runBlocking
import net.velvebex.hoodroid.MainActivity
import net.velvebex.hoodroid.R
import net.velvebex.hoodroid.net.StratumPorts
import net.velvebex.hoodroid.net.StratumRegion
import net.velvebex.hoodroid.net.StratumRepository
import net.velvebex.hoodroid.prefs.StratumPrefs
import net.velvebex.hoodroid.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class StratumPickerTest {

    private val app = RuntimeEnvironment.getApplication()
    private val controllers = ArrayList<ActivityController<out FragmentActivity>>()

    @After
    fun closeScreens() = controllers.forEach { it.pause().stop().destroy() }

    private fun <T : FragmentActivity> open(type: Class<T>): T =
        Robolectric.buildActivity(type).setup().also { controllers += it }.get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun FragmentActivity.dialog(tag: String): AlertDialog {
        idle()
        // Idling first runs the transaction that shows the dialog fragment; if no fragment has the
        // tag, the cast throws.
        return (supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog
    }

    /** Waits for the open picker's catalog, chooses as a user does and taps Apply; returns the URI preview. */
    private fun FragmentActivity.pick(region: String, tls: Boolean, port: Int): String {
        val dialog = dialog("StratumPickerDialog")
        val regions = dialog.findViewById<Spinner>(R.id.regionSpinner)!!
        // The catalog arrives on another thread, so the spinner's adapter is empty until waitFor
        // has drained the looper.
        waitFor("catalog") { (regions.adapter?.count ?: 0) > 0 }
        // first throws NoSuchElementException if the region name is not in the list.
        regions.setSelection((0 until regions.count).first { regions.getItemAtPosition(it) == region })
        dialog.findViewById<RadioGroup>(R.id.securityGroup)!!.check(if (tls) R.id.secure else R.id.notSecure)
        val ports = dialog.findViewById<Spinner>(R.id.portSpinner)!!
        ports.setSelection((0 until ports.count).first { ports.getItemAtPosition(it) == port })
        // Runs the posted work so the preview reflects all three selections before it is read.
        idle()
        // The preview is read before Apply because the click dismisses the dialog.
        val preview = dialog.findViewById<TextView>(R.id.uriPreview)!!.text.toString()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        return preview
    }

    @Test
    fun longPressOnPoolOrBackupPicksFromTheCatalog() {
        val activity = open(MainActivity::class.java)
        val prefs = app.getSharedPreferences("miner_prefs", Context.MODE_PRIVATE)

        activity.findViewById<EditText>(R.id.editPool).performLongClick()
        // The picker previews the stratum+ssl scheme, but the main screen stores and shows
        // stratum+tcps for the same TLS choice.
        assertEquals("stratum+ssl://eu.mining4people.com:23390", activity.pick("Europe", tls = true, port = 23390))
        assertEquals("stratum+tcps://eu.mining4people.com:23390", activity.findViewById<EditText>(R.id.editPool).text.toString())
        assertEquals("stratum+tcps://eu.mining4people.com:23390", prefs.getString("pool", null))

        activity.findViewById<EditText>(R.id.editBackupPool).performLongClick()
        activity.pick("Europe", tls = false, port = 3390)
        assertEquals("stratum+tcp://eu.mining4people.com:3390", activity.findViewById<EditText>(R.id.editBackupPool).text.toString())
        assertEquals("stratum+tcp://eu.mining4people.com:3390", prefs.getString("backup_pool", null))
    }

    private fun settingsScreen(activity: AppCompatActivity) = StratumSettingsFragment().also {
        // commitNow attaches the fragment synchronously, so its preferences can be looked up right
        // away.
        activity.supportFragmentManager.beginTransaction().replace(android.R.id.content, it).commitNow()
    }

    private fun PreferenceFragmentCompat.edit(key: String, text: String) {
        findPreference<EditTextPreference>(key)!!.performClick()
        // The preference library shows its edit dialog under this fixed tag.
        val dialog = requireActivity().dialog("androidx.preference.PreferenceFragment.DIALOG")
        dialog.findViewById<EditText>(android.R.id.edit)!!.setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun PreferenceFragmentCompat.preview() = findPreference<Preference>("stratum_preview")!!.summary.toString()

    @Test
    fun settingsScreenValidatesSavesAndPicks() {
        val activity = open(AppCompatActivity::class.java)
        var settings = settingsScreen(activity)
        settings.edit(StratumPrefs.KEY_HOST, "localhost")
        settings.edit(StratumPrefs.KEY_PORT, "70000")
        // Neither "localhost" nor port 70000, which is above 65535, is saved, so the URI stays at
        // the TLS default on port 23390.
        assertEquals("stratum+ssl://eu.mining4people.com:23390", StratumPrefs.currentUri(app))
        assertEquals("eu.mining4people.com", settings.findPreference<EditTextPreference>(StratumPrefs.KEY_HOST)!!.text)

        settings.edit(StratumPrefs.KEY_HOST, "us-east.mining4people.com")
        settings.edit(StratumPrefs.KEY_PORT, "3390")
        // Changing only the host and port keeps the earlier TLS choice, so the scheme stays ssl.
        assertEquals("stratum+ssl://us-east.mining4people.com:3390", settings.preview())
        assertEquals("stratum+ssl://us-east.mining4people.com:3390", StratumPrefs.currentUri(app))

        // A new fragment must read the values back from saved preferences rather than from memory.
        settings = settingsScreen(activity)
        assertEquals("3390", settings.findPreference<EditTextPreference>(StratumPrefs.KEY_PORT)!!.text)
        assertEquals("stratum+ssl://us-east.mining4people.com:3390", settings.preview())

        settings.findPreference<Preference>("choose_from_list")!!.performClick()
        activity.pick("Japan", tls = false, port = 13390)
        assertEquals("stratum+tcp://jp.mining4people.com:13390", StratumPrefs.currentUri(app))
        assertEquals("stratum+tcp://jp.mining4people.com:13390", settings.preview())
    }

    @Test
    fun settingsScreenReadsAPortSavedAsText() {
        // The port is written as a String instead of an Int, and the screen must still read it as
        // 13390.
        StratumPrefs.prefs(app).edit().putString(StratumPrefs.KEY_PORT, "13390").commit()
        assertEquals("stratum+ssl://eu.mining4people.com:13390", settingsScreen(open(AppCompatActivity::class.java)).preview())
    }

    @Test
    fun launchStratumPickerHandsThePickToItsCallback() {
        val activity = open(AppCompatActivity::class.java)
        var picked: List<Any>? = null
        activity.launchStratumPicker { uri, host, port, tls -> picked = listOf(uri, host, port, tls) }
        activity.pick("US West", tls = true, port = 33390)
        // The callback receives the URI, the host, the port as an Int and the TLS flag as a
        // Boolean.
        assertEquals(listOf("stratum+ssl://us-west.mining4people.com:33390", "us-west.mining4people.com", 33390, true), picked)
    }

    @Test
    fun catalogComesFromAFreshCacheElseTheBuiltInList() {
        val cache = app.getSharedPreferences("stratum_catalog_cache", Context.MODE_PRIVATE)
        fun catalogCachedAgo(json: String, hours: Long) = runBlocking {
            // The timestamp is pushed into the past by hours × 3,600,000 ms; for example, 23 hours
            // is 82,800,000 ms.
            cache.edit().putString("json", json).putLong("at", System.currentTimeMillis() - hours * 3_600_000).commit()
            StratumRepository(app).getCatalog()
        }
        val json = """{"regions":[{"id":"x","host":"x.example.org"}],"ports":{"tls":[1443],"plain":[1080,1081]}}"""

        // A cache 23 hours old still counts as fresh, so its one region and its ports are
        // returned.
        val fresh = catalogCachedAgo(json, 23)
        assertEquals(listOf(StratumRegion("x", "x.example.org", "")), fresh.regions)
        assertEquals(StratumPorts(listOf(1443), listOf(1080, 1081)), fresh.ports)

        // At 25 hours the cache is treated as stale and the built-in list of 8 regions is used;
        // together with the line above, this puts the cutoff between 23 and 25 hours.
        assertEquals(8, catalogCachedAgo(json, 25).regions.size)
        // A fresh cache with no regions is also ignored in favour of the built-in list.
        assertEquals(8, catalogCachedAgo("""{"regions":[]}""", 1).regions.size)
    }
}
