package net.velvebex.hoodroid

import android.content.Intent
import android.media.SoundPool
import android.widget.CheckBox
import android.widget.TextView
import net.velvebex.hoodroid.audio.OwlHootPlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSoundPool

@RunWith(RobolectricTestRunner::class)
class LiveStatsTest {

    private val app = RuntimeEnvironment.getApplication()
    private val controllers = ArrayList<ActivityController<MainActivity>>()

    @After
    fun closeScreens() = controllers.forEach { it.pause().stop().destroy() }

    /** Opens the main screen and tells it, as MinerService does, that the miner runs. */
    private fun runningScreen(): MainActivity {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().also { controllers += it }
        app.sendBroadcast(Intent("net.velvebex.hoodroid.MINER_STATUS").setPackage(app.packageName).putExtra("status", "running"))
        return controller.get()
    }

    private fun MainActivity.shown() =
        findViewById<TextView>(R.id.textHashrate).text.toString() to findViewById<TextView>(R.id.textShares).text.toString()

    private fun shownFor(reply: (String) -> String?): Pair<String, String> = FakeMinerApi(reply).use {
        val activity = runningScreen()
        waitFor("stats") { activity.shown().second.isNotEmpty() }
        activity.shown()
    }

    private fun hootPool(activity: MainActivity): ShadowSoundPool {
        val player = MainActivity::class.java.getDeclaredField("hootPlayer").apply { isAccessible = true }.get(activity)
        val pool = OwlHootPlayer::class.java.getDeclaredField("soundPool").apply { isAccessible = true }.get(player)
        return shadowOf(pool as SoundPool).apply { notifyResourceLoaded(R.raw.owl_hoot, true) }
    }

    @Test
    fun runningMinerShowsHashrateSharesAndHootsOnAccept() {
        var accepted = 5
        FakeMinerApi { request ->
            when (request) {
                "threads|" -> "CPU=0;KHS=1.50|CPU=1;KHS=2.25|\u0000"
                "summary|" -> "NAME=cpuminer;KHS=3.10;ACC=$accepted;REJ=1|\u0000"
                else -> null
            }
        }.use {
            val activity = runningScreen()
            val hoots = hootPool(activity)
            waitFor("first reading") { activity.shown() == ("3.75 kH/s" to "Accepted 5 / Rejected 1") }
            assertFalse(hoots.wasResourcePlayed(R.raw.owl_hoot))

            accepted = 6
            waitFor("hoot on a new share") { hoots.wasResourcePlayed(R.raw.owl_hoot) }

            activity.window.decorView.withText<CheckBox>("Sound on accept").isChecked = false
            hoots.clearPlayed()
            accepted = 7
            waitFor("next reading") { activity.shown().second == "Accepted 7 / Rejected 1" }
            assertFalse(hoots.wasResourcePlayed(R.raw.owl_hoot))
        }
    }

    @Test
    fun repliesAreReadByTheirKeys() {
        val summaryOnly = shownFor { if (it == "summary|") "KHS=1.234;ACC=3;REJ=0|\u0000" else null }
        assertEquals("1.23 kH/s" to "Accepted 3 / Rejected 0", summaryOnly)

        val globalKeys = shownFor { if (it == "summary|") "GKHS=2.5;GACC=4;GREJ=2|\u0000" else null }
        assertEquals("2.50 kH/s" to "Accepted 4 / Rejected 2", globalKeys)

        val unreasonable = shownFor { if (it == "threads|") "CPU=0;KHS=20000|\u0000" else "ACC=1;REJ=0|\u0000" }
        assertEquals("0.00 kH/s" to "Accepted 1 / Rejected 0", unreasonable)

        val httpOnly = shownFor {
            if (it.startsWith("GET /summary ")) "HTTP/1.1 200 OK\r\nContent-Length: 20\r\nConnection: close\r\n\r\nKHS=1.25;ACC=2;REJ=0" else null
        }
        assertEquals("1.25 kH/s" to "Accepted 2 / Rejected 0", httpOnly)
    }

    @Test
    fun deadApiEmptiesTheFields() {
        val activity = FakeMinerApi { "KHS=1.0;ACC=1;REJ=0|\u0000" }.use {
            runningScreen().also { activity -> waitFor("reading") { activity.shown().second.isNotEmpty() } }
        }
        waitFor("empty fields") { activity.shown() == ("" to "") }
    }
}
