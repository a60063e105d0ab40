package net.velvebex.hoodroid

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MiningTest {

    private val app = RuntimeEnvironment.getApplication()
    private val cores = Runtime.getRuntime().availableProcessors()
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()

    @Before
    fun chargerAndNotificationsAllowed() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        plugCharger(BatteryManager.BATTERY_PLUGGED_AC)
    }

    @After
    fun closeScreen() {
        if (::controller.isInitialized) controller.pause().stop().destroy()
    }

    private fun plugCharger(plugged: Int) =
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged))

    /** Opens the main screen, fills pool, wallet and device as a user types them and taps Start. */
    private fun start(pool: String = POOL, wallet: String = ADDRESS, device: String = "rig 1"): String? {
        if (!::controller.isInitialized) controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity.findViewById<EditText>(R.id.editPool).setText(pool)
        activity.findViewById<EditText>(R.id.editWallet).setText(wallet)
        activity.findViewById<EditText>(R.id.editDevice).setText(device)
        activity.findViewById<Button>(R.id.btnStart).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return nextStartedService(MinerService::class.java)?.getStringExtra("cmdline")
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun startRunsTheMinerThroughMinerServiceAndStopEndsIt() {
        val cmdline = start()
        assertEquals("miner -o $POOL -u $ADDRESS.rig1 -p x --same-stratum -t $cores", cmdline)
        assertEquals("Starting\u2026", text(R.id.textStatus))

        val service = Robolectric.buildService(MinerService::class.java, Intent(app, MinerService::class.java)
            .putExtra("cmdline", cmdline)).create().startCommand(0, 1)
        waitFor("Running") { text(R.id.textStatus) == "Running" }
        assertTrue(activity.findViewById<Button>(R.id.btnStop).isEnabled)
        assertFalse(activity.findViewById<Button>(R.id.btnStart).isEnabled)

        activity.findViewById<Button>(R.id.btnStop).performClick()
        assertEquals("Stopping\u2026", text(R.id.textStatus))
        val stop = nextStartedService(MinerService::class.java)!!
        assertEquals("net.velvebex.hoodroid.ACTION_STOP", stop.action)
        service.withIntent(stop).startCommand(0, 2)
        waitFor("Stopped") { text(R.id.textStatus) == "Stopped" }
        assertTrue(activity.findViewById<Button>(R.id.btnStart).isEnabled)
        assertFalse(activity.findViewById<Button>(R.id.btnStop).isEnabled)
    }

    @Test
    fun stopBeforeTheServiceReportsRunningStillStopsTheMiner() {
        val cmdline = start()
        activity.findViewById<Button>(R.id.btnStop).performClick()
        assertEquals("Stopping\u2026", text(R.id.textStatus))
        val stop = nextStartedService(MinerService::class.java)!!
        Robolectric.buildService(MinerService::class.java, Intent(app, MinerService::class.java).putExtra("cmdline", cmdline))
            .create().startCommand(0, 1).withIntent(stop).startCommand(0, 2)
        waitFor("Stopped") { text(R.id.textStatus) == "Stopped" }
    }

    @Test
    fun poolUrlsAreCheckedBeforeStart() {
        val accepted = listOf(
            "stratum+tcps://eu.mining4people.com:23390",
            "stratum+tcp://203.0.113.5:3390",
            "stratum+tcp://[2001:db8::1]:3390",
            "stratum+tcp://localhost:3390"
        )
        for (pool in accepted) assertNotNull(pool, start(pool = pool))

        val format = "Format must be stratum+tcp://host:port (or stratum+tcps://...) with no path"
        val rejected = mapOf(
            "stratum+tcp://eu.mining4people.com" to format,
            "stratum+tcp://eu.mining4people.com:3390/x" to format,
            "http://eu.mining4people.com:3390" to format,
            "stratum+tcp://eu.mining4people.com:0" to "Invalid port (1\u201365535)",
            "stratum+tcp://-eu.mining4people.com:3390" to "Invalid host",
            "stratum+tcp://eu..com:3390" to "Invalid host"
        )
        for ((pool, message) in rejected) {
            assertNull(pool, start(pool = pool))
            assertEquals(pool, message, activity.findViewById<EditText>(R.id.editPool).error?.toString())
        }
    }

    @Test
    fun walletAndWorkerAreCheckedBeforeStart() {
        assertEquals("miner -o $POOL -u $ADDRESS -p x --same-stratum -t $cores", start(device = ""))
        assertNull(start(wallet = ADDRESS.dropLast(1) + "q"))
        assertEquals("Invalid wallet address", activity.findViewById<EditText>(R.id.editWallet).error?.toString())
        assertNull(start(wallet = ""))
        assertEquals("Pool and wallet are required (or import config.json)", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun unpluggedStartsOnlyWithMineOnBattery() {
        plugCharger(0)
        assertNull(start())
        assertEquals("Connect charger or enable 'Mine when not plugged in'", ShadowToast.getTextOfLatestToast())

        activity.findViewById<CheckBox>(R.id.checkMineOnBattery).isChecked = true
        assertNotNull(start())
        val prefs = app.getSharedPreferences("miner_prefs", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("mine_on_battery", false))
    }

    @Test
    fun importedConfigReplacesTheCommandLine() {
        val config = File(app.filesDir, "config.json").apply { writeText("{}") }
        assertEquals("miner -c ${config.absolutePath}", start(pool = "", wallet = ""))
    }

    @Test
    fun intensityChoiceReachesTheThreadCount() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity.findViewById<Spinner>(R.id.spinnerIntensity).setSelection(1)
        shadowOf(Looper.getMainLooper()).idle()
        val half = maxOf(1, cores / 2)
        assertEquals(half, app.getSharedPreferences("miner_prefs", Context.MODE_PRIVATE).getInt("threads", 0))
        assertTrue(start()!!.endsWith(" -t $half"))
    }

    @Test
    fun startWaitsForTheNotificationPermission() {
        app.getSharedPreferences("miner_prefs", Context.MODE_PRIVATE).edit().putBoolean("asked_notif_perm", true).commit()
        val permission = arrayOf(Manifest.permission.POST_NOTIFICATIONS)
        for (granted in listOf(false, true)) {
            if (::controller.isInitialized) controller.pause().stop().destroy()
            controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
            assertNull(start())
            assertEquals(2001, shadowOf(activity).lastRequestedPermission.requestCode)

            if (granted) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            activity.onRequestPermissionsResult(2001, permission, intArrayOf(result))
            shadowOf(Looper.getMainLooper()).idle()
            val cmdline = nextStartedService(MinerService::class.java)?.getStringExtra("cmdline")
            assertEquals(if (granted) "miner -o $POOL -u $ADDRESS.rig1 -p x --same-stratum -t $cores" else null, cmdline)
        }
    }
}
