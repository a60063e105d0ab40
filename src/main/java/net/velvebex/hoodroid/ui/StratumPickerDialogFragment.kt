package net.velvebex.hoodroid.ui

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.velvebex.hoodroid.R
import net.velvebex.hoodroid.net.StratumCatalog
import net.velvebex.hoodroid.net.StratumRepository
import net.velvebex.hoodroid.net.StratumSecurity
import net.velvebex.hoodroid.net.StratumSelection

/**
 * Lets the user pick a pool region, TLS or plain, and a port from the stratum catalog. Apply sets
 * the fragment result "stratum_pick_result" (uri, host, port, tls) on the parent fragment manager.
 */
class StratumPickerDialogFragment : DialogFragment() {

    companion object {
        fun newInstance() = StratumPickerDialogFragment()
    }

    private lateinit var fetchLabel: TextView
    private lateinit var progress: ProgressBar
    private lateinit var retryBtn: Button
    private lateinit var regionSpinner: Spinner
    private lateinit var securityGroup: RadioGroup
    private lateinit var portSpinner: Spinner
    private lateinit var uriPreview: TextView
    private var catalog: StratumCatalog? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_stratum_picker, null)
        fetchLabel = view.findViewById(R.id.fetchLabel)
        progress = view.findViewById(R.id.progress)
        retryBtn = view.findViewById(R.id.retryBtn)
        regionSpinner = view.findViewById(R.id.regionSpinner)
        securityGroup = view.findViewById(R.id.securityGroup)
        portSpinner = view.findViewById(R.id.portSpinner)
        uriPreview = view.findViewById(R.id.uriPreview)

        val previewOnSelect = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, v: View?, position: Int, id: Long) = updatePreview()
            override fun onNothingSelected(parent: AdapterView<*>?) = updatePreview()
        }
        regionSpinner.onItemSelectedListener = previewOnSelect
        portSpinner.onItemSelectedListener = previewOnSelect
        securityGroup.check(R.id.secure)
        securityGroup.setOnCheckedChangeListener { _, _ -> showPorts() }
        retryBtn.setOnClickListener { loadCatalog() }
        loadCatalog()

        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.stratum_picker_title)
            .setView(view)
            .setPositiveButton(R.string.stratum_picker_apply) { _, _ -> deliverSelection() }
            .setNegativeButton(R.string.cancel, null)
            .create()
    }

    private fun loadCatalog() {
        val repository = StratumRepository(requireContext().applicationContext)
        progress.visibility = View.VISIBLE
        fetchLabel.visibility = View.VISIBLE
        retryBtn.isEnabled = false
        lifecycleScope.launch {
            val loaded = withContext(Dispatchers.IO) { repository.getCatalog() }
            catalog = loaded
            progress.visibility = View.GONE
            fetchLabel.visibility = View.GONE
            retryBtn.isEnabled = true
            val labels = loaded.regions.map { region -> region.label?.ifEmpty { null } ?: region.host }
            regionSpinner.adapter = spinnerAdapter(labels)
            showPorts()
        }
    }

    private fun showPorts() {
        val ports = catalog?.ports ?: return
        portSpinner.adapter = spinnerAdapter(if (security() == StratumSecurity.TLS) ports.tls else ports.plain)
        updatePreview()
    }

    private fun <T> spinnerAdapter(items: List<T>) =
        ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, items).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

    private fun security() =
        if (securityGroup.checkedRadioButtonId == R.id.notSecure) StratumSecurity.PLAINTEXT else StratumSecurity.TLS

    private fun selection(): StratumSelection? {
        val region = catalog?.regions?.getOrNull(regionSpinner.selectedItemPosition) ?: return null
        val port = portSpinner.selectedItem as? Int ?: return null
        return StratumSelection(region, security(), port)
    }

    private fun updatePreview() {
        uriPreview.text = selection()?.toUri().orEmpty()
    }

    private fun deliverSelection() {
        val picked = selection() ?: return
        parentFragmentManager.setFragmentResult("stratum_pick_result", Bundle().apply {
            putString("uri", picked.toUri())
            putString("host", picked.region.host)
            putInt("port", picked.port)
            putBoolean("tls", picked.security == StratumSecurity.TLS)
        })
    }
}
