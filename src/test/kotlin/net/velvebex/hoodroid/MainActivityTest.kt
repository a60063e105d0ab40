package net.velvebex.hoodroid

import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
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
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("miner_prefs", Context.MODE_PRIVATE)
    private lateinit var controller: ActivityController<MainActivity>

    @After
    fun closeScreen() {
        controller.pause().stop().destroy()
    }

    private fun open(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return controller.get()
    }

    private fun MainActivity.field(id: Int) = findViewById<EditText>(id).text.toString()

    @Test
    fun opensWithSavedSettingsCollapsed() {
        prefs.edit().putString("pool", POOL).putString("backup_pool", "stratum+tcp://us-east.mining4people.com:3390")
            .putString("wallet", ADDRESS.removePrefix("hoosat:")).putString("device", "rig7").commit()
        val activity = open()

        assertEquals(POOL, activity.field(R.id.editPool))
        assertEquals("stratum+tcp://us-east.mining4people.com:3390", activity.field(R.id.editBackupPool))
        assertEquals(ADDRESS, activity.field(R.id.editWallet))
        assertEquals("rig7", activity.field(R.id.editDevice))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.settingsContent).visibility)
        assertEquals(HoodroidApiService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun legacyUserIsSplitIntoWalletAndDevice() {
        prefs.edit().putString("user", "$ADDRESS.rig1").commit()
        val activity = open()

        assertEquals(ADDRESS.removePrefix("hoosat:"), prefs.getString("wallet", null))
        assertEquals(ADDRESS, activity.field(R.id.editWallet))
        assertEquals("rig1", activity.field(R.id.editDevice))
    }

    @Test
    fun emptySettingsOpenExpandedAndKeepTheWalletPrefix() {
        val activity = open()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.settingsContent).visibility)

        val wallet = activity.findViewById<EditText>(R.id.editWallet)
        assertEquals("hoosat:", wallet.text.toString())
        wallet.setText("HOOSAT:qabc.worker")
        assertEquals("hoosat:qabc", wallet.text.toString())
    }

    @Test
    fun openWalletAsksForTheStorePage() {
        val activity = open()
        activity.window.decorView.withText<Button>("Open wallet").performClick()
        assertEquals(Uri.parse("market://details?id=fi.hoosat_mobile.hoosatwallet"), shadowOf(app).nextStartedActivity.data)

        // Without a store app the web page is asked for
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=fi.hoosat_mobile.hoosatwallet"))
        shadowOf(app.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })
        shadowOf(app).checkActivities(true)
        activity.window.decorView.withText<Button>("Open wallet").performClick()
        assertEquals(web.data, shadowOf(app).nextStartedActivity.data)
    }
}
