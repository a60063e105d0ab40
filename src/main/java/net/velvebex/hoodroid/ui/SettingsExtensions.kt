/*
 * Opens the stratum picker dialog and passes its result to onUri through a listener for
 * "stratum_pick_result" that is registered before show; a result without "uri" is ignored, and a
 * missing host, port or tls becomes "", 0 or false.
 */
package net.velvebex.hoodroid.ui

import androidx.fragment.app.FragmentActivity

fun FragmentActivity.launchStratumPicker(
    onUri: (uri: String, host: String, port: Int, tls: Boolean) -> Unit
) {
    supportFragmentManager.setFragmentResultListener(
        /* requestKey = */ "stratum_pick_result",
        /* lifecycleOwner = */ this
    ) { _, bundle ->
        val uri = bundle.getString("uri") ?: return@setFragmentResultListener
        val host = bundle.getString("host") ?: ""
        val port = bundle.getInt("port")
        val tls  = bundle.getBoolean("tls")
        onUri(uri, host, port, tls)
    }

    StratumPickerDialogFragment
        .newInstance()
        .show(supportFragmentManager, "StratumPickerDialog")
}
