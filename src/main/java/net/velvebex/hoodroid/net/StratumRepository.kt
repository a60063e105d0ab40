/*
 * Supplies the pool catalog by trying a network fetch first, then a SharedPreferences copy no
 * older than a day, then a hard-coded list. getCatalog drives this chain. fetchFromNetwork returns
 * the raw text, parse turns it into a StratumCatalog, and cache and loadCache store the raw JSON
 * with the time it was written. A parse failure from either source returns the built-in list
 * rather than moving on to the next source.
 */
package net.velvebex.hoodroid.net

import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class StratumRepository(private val context: Context) {
    private val CATALOG_URL = "https://catalog.example/strata.php"
    private val PREF = "stratum_catalog_cache"
    private val KEY_JSON = "json"
    private val KEY_AT = "at"
    private val CACHE_TTL_MS = 24 * 60 * 60 * 1000L  // 24h

    suspend fun getCatalog(): StratumCatalog {
        // try network fresh
        val fresh = runCatching { fetchFromNetwork(CATALOG_URL) }.getOrNull()
        if (fresh != null) {
            // Only a reply that parses replaces the last good cache.
            return parse(fresh) { cache(fresh) }
        }
        // fall back to the cache while it is still within its TTL
        loadCache()?.let { (json, at) ->
            if (System.currentTimeMillis() - at <= CACHE_TTL_MS) return parse(json)
        }
        // built-in fallback
        return builtinFallback()
    }

    private fun fetchFromNetwork(urlStr: String): String {
        val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            connectTimeout = 5000
            readTimeout = 5000
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json")
        }
        conn.inputStream.use { ins ->
            BufferedReader(InputStreamReader(ins)).use { br ->
                val sb = StringBuilder()
                var line: String?
                while (br.readLine().also { line = it } != null) sb.append(line)
                return sb.toString()
            }
        }
    }

    private fun cache(json: String) {
        val sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // The stored time is the local write time, not the catalog's updatedAt.
        sp.edit().putString(KEY_JSON, json).putLong(KEY_AT, System.currentTimeMillis()).apply()
    }

    private fun loadCache(): Pair<String, Long>? {
        val sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val json = sp.getString(KEY_JSON, null) ?: return null
        // A stored JSON without a time reads as 0, so its age equals the current epoch time and it
        // always fails the TTL check.
        val at = sp.getLong(KEY_AT, 0)
        return json to at
    }

    private fun parse(json: String, onParsed: () -> Unit = {}): StratumCatalog {
        return try {
            val obj = JSONObject(json)
            val regions = obj.getJSONArray("regions").toStratumRegions()
            val portsObj = obj.getJSONObject("ports")
            val ports = StratumPorts(
                tls = portsObj.getJSONArray("tls").toIntList(),
                plain = portsObj.getJSONArray("plain").toIntList()
            )
            val updatedAt = obj.optLong("updatedAt", System.currentTimeMillis())
            // onParsed runs only after every required field has been read.
            StratumCatalog(regions, ports, updatedAt).also { onParsed() }
        } catch (e: Exception) {
            Log.w("StratumRepository", "Parse failed, using fallback", e)
            builtinFallback()
        }
    }

    private fun builtinFallback(): StratumCatalog {
        val regions = listOf(
            StratumRegion("au", "au.mining4people.com", "Australia"),
            StratumRegion("br", "br.mining4people.com", "Brazil"),
            StratumRegion("eu", "eu.mining4people.com", "Europe"),
            StratumRegion("in", "in.mining4people.com", "India"),
            StratumRegion("jp", "jp.mining4people.com", "Japan"),
            StratumRegion("us-west", "us-west.mining4people.com", "US West"),
            StratumRegion("us-cent", "us-cent.mining4people.com", "US Central"),
            StratumRegion("us-east", "us-east.mining4people.com", "US East"),
        )
        val ports = StratumPorts(
            tls = listOf(23390, 33390),
            plain = listOf(3390, 13390, 43390)
        )
        // updatedAt takes its default, so each call stamps the fallback with the current time.
        return StratumCatalog(regions, ports)
    }
}

// a missing label becomes an empty string, not null
private fun JSONArray.toStratumRegions(): List<StratumRegion> {
    val list = ArrayList<StratumRegion>()
    for (i in 0 until length()) {
        val o = getJSONObject(i)
        // id and host are required, so a missing one throws and the whole catalog falls back to
        // the built-in list.
        list.add(StratumRegion(o.getString("id"), o.getString("host"), o.optString("label", "")))
    }
    return list
}

private fun JSONArray.toIntList(): List<Int> {
    val list = ArrayList<Int>()
    for (i in 0 until length()) {
        // An entry that getInt cannot read as an int throws, which fails the whole parse.
        list.add(getInt(i))
    }
    return list
}
