package net.velvebex.hoodroid

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.BatteryManager
import android.os.Looper
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import server.ServerRunnable

@RunWith(RobolectricTestRunner::class)
class HoodroidApiServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ServiceController<HoodroidApiService>

    @After
    fun stopService() {
        controller.destroy()
        // The port is free again only once the server thread has left accept()
        Thread.getAllStackTraces().keys.filter { it.name == "HoodroidApiServer" }.forEach { it.join() }
    }

    /** Starts the service on a Wi-Fi network whose address, 0.0.0.0, this test reaches on 127.0.0.1. */
    private fun startOnWifi(): HoodroidApiService {
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val network = ShadowNetwork.newInstance(42)
        cm.addNetwork(network, ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        cm.setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        })
        cm.setLinkProperties(network, LinkProperties().apply { addLinkAddress(LinkAddress(InetAddress.getByName("0.0.0.0"), 24)) })
        controller = Robolectric.buildService(HoodroidApiService::class.java).create()
        return controller.get().also { service -> waitFor("server socket") { service.serverSocket != null } }
    }

    private fun get(path: String): Pair<Int, String> {
        val connection = URL("http://127.0.0.1:${ServerRunnable.PORT}$path").openConnection() as HttpURLConnection
        val code = connection.responseCode
        val body = (if (code < 400) connection.inputStream else connection.errorStream).use { String(it.readBytes()) }
        return code to body
    }

    @Test
    fun statusAnswersJsonFromTheMinerApiAndBattery() {
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 50)
            .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312))
        startOnWifi()
        FakeMinerApi { if (it == "summary|") "NAME=cpuminer;KHS=3.50;ACC=7;REJ=2|\u0000" else "CPU=0;KHS=3.50|\u0000" }.use {
            val (code, body) = get("/status")
            assertEquals(200, code)
            val status = JSONObject(body)
            assertEquals(true, status.getBoolean("running"))
            assertEquals(3.5, status.getDouble("hashrate_khs"), 0.001)
            assertEquals(7, status.getInt("accepted_shares"))
            assertEquals(2, status.getInt("rejected_shares"))
            assertEquals(80, status.getInt("battery_level_pct"))
            assertEquals(31.2, status.getDouble("battery_temp_c"), 0.001)
            assertTrue(status.has("cpu_load_pct"))
        }
        // Without a summary hashrate, every thread's KHS is added up
        FakeMinerApi {
            if (it == "summary|") "NAME=cpuminer;KHS=0;ACC=21;REJ=3;|\u0000" else "CPU=0;KHS=1.25;|CPU=1;KHS=0.75;|\u0000"
        }.use { assertEquals(2.0, JSONObject(get("/status").second).getDouble("hashrate_khs"), 0.001) }
        assertEquals(false, JSONObject(get("/status").second).getBoolean("running"))
    }

    @Test
    fun startUsesTheSavedPoolAndUser() {
        startOnWifi()
        assertEquals(400, get("/start").first)
        assertNull(nextStartedService(MinerService::class.java))

        app.getSharedPreferences("miner_prefs", Context.MODE_PRIVATE).edit()
            .putString("pool", POOL).putString("user", "$ADDRESS.rig1").putInt("threads", 3).commit()
        assertEquals(200 to """{"ok":true,"action":"start"}""", get("/start"))
        assertEquals("miner -o $POOL -u $ADDRESS.rig1 -p x --same-stratum -t 3",
            nextStartedService(MinerService::class.java)?.getStringExtra("cmdline"))

        assertEquals(404, get("/nothing").first)
    }

    @Test
    fun withoutWifiNoServerStartsAndAStartIsRetried() {
        controller = Robolectric.buildService(HoodroidApiService::class.java).create()
        val service = controller.get()
        assertNull(service.serverSocket)
        assertEquals(1, service.retryCount)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        assertEquals(2, service.retryCount)
    }
}
