package net.velvebex.hoodroid

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val prefs = RuntimeEnvironment.getApplication()
        .getSharedPreferences("miner_prefs", Context.MODE_PRIVATE)

    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun opensWithSavedPrefsAndCollapsedSettings() {
        prefs.edit().putString("pool", "stratum+tcp://eu.mining4people.com:3390")
            .putString("backup_pool", "stratum+tcp://us-east.mining4people.com:3390")
            .putString("wallet", "qabc").putString("device", "rig7").commit()
        val activity = launch()

        assertEquals("stratum+tcp://eu.mining4people.com:3390", activity.findViewById<EditText>(R.id.editPool).text.toString())
        assertEquals("stratum+tcp://us-east.mining4people.com:3390", activity.findViewById<EditText>(R.id.editBackupPool).text.toString())
        assertEquals("hoosat:qabc", activity.findViewById<EditText>(R.id.editWallet).text.toString())
        assertEquals("rig7", activity.findViewById<EditText>(R.id.editDevice).text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.settingsContent).visibility)
        assertEquals(HoodroidApiService::class.java.name, shadowOf(activity).nextStartedService.component?.className)
    }
}
