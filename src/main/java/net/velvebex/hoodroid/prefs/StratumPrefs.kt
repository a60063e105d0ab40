/*
 * Keeps the stratum pool host, port and TLS flag in the app's default shared preferences, with
 * each getter falling back to a fixed default, and joins the three into a stratum URI.
 */
package net.velvebex.hoodroid.prefs

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

object StratumPrefs {
    const val KEY_HOST = "stratum_host"
    const val KEY_PORT = "stratum_port"
    const val KEY_TLS  = "stratum_tls"

    private const val DEF_HOST = "eu.mining4people.com"
    private const val DEF_PORT = 23390
    private const val DEF_TLS  = true

    fun prefs(context: Context): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context.applicationContext)

    fun getHost(context: Context): String =
        prefs(context).getString(KEY_HOST, DEF_HOST) ?: DEF_HOST

    /**
     * A positive stored Int is used as is; if getInt throws because the key holds a String, as a
     * text preference saves it, that String is parsed instead, and 23390 is used when it is
     * missing or not a number.
     */
    fun getPort(context: Context): Int =
        (runCatching { prefs(context).getInt(KEY_PORT, DEF_PORT) }.getOrNull()?.takeIf { it > 0 })
            ?: (prefs(context).getString(KEY_PORT, null)?.toIntOrNull() ?: DEF_PORT)

    fun isTls(context: Context): Boolean =
        prefs(context).getBoolean(KEY_TLS, DEF_TLS)

    fun set(context: Context, host: String, port: Int, tls: Boolean) {
        prefs(context).edit()
            .putString(KEY_HOST, host.trim())
            .putInt(KEY_PORT, port)
            .putBoolean(KEY_TLS, tls)
            .apply()
    }

    fun uri(host: String, port: Int, tls: Boolean): String =
        (if (tls) "stratum+ssl://" else "stratum+tcp://") + "$host:$port"

    fun currentUri(context: Context): String =
        uri(getHost(context), getPort(context), isTls(context))
}
