/*
 * Shows the stratum host, port and TLS settings, validates each edit and saves the endpoint
 * through StratumPrefs, with a preview row that shows the resulting URI. Each change listener
 * saves all three values, taking the two it did not change from the other widgets through
 * currentHost and currentPort. A list entry opens the picker dialog and copies the chosen pool
 * into both the store and the widgets.
 */
package net.velvebex.hoodroid.ui

import android.os.Bundle
import android.text.InputType

import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat

import net.velvebex.hoodroid.R
import net.velvebex.hoodroid.prefs.StratumPrefs

class StratumSettingsFragment : PreferenceFragmentCompat() {

    private lateinit var hostPref: EditTextPreference
    private lateinit var portPref: EditTextPreference
    private lateinit var tlsPref: SwitchPreferenceCompat
    private lateinit var previewPref: Preference
    private lateinit var choosePref: Preference

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.prefs_stratum, rootKey)

        choosePref  = findPreference("choose_from_list")!!

        // Resolve preferences
        hostPref  = findPreference(StratumPrefs.KEY_HOST)!!
        portPref  = findPreference(StratumPrefs.KEY_PORT)!!
        tlsPref   = findPreference(StratumPrefs.KEY_TLS)!!
        previewPref = findPreference("stratum_preview")!!

        // Seed current values (fallback to sensible defaults)
        hostPref.text = StratumPrefs.getHost(requireContext())
        portPref.text = StratumPrefs.getPort(requireContext()).toString()
        tlsPref.isChecked = StratumPrefs.isTls(requireContext())
        updatePreview()

        hostPref.setOnBindEditTextListener { et ->
            et.hint = "eu.mining4people.com"
        }

        hostPref.setOnPreferenceChangeListener { _, newValue ->
            val host = (newValue as? String)?.trim().orEmpty()

            // Only letters, digits, dots and hyphens are allowed, and at least one dot is needed:
            // "a-b.c" passes, while "localhost", an empty string and "a_b.c" are rejected.
            val valid = host.matches(Regex("""^[A-Za-z0-9.-]+$""")) && host.contains('.')
            if (valid) {
                StratumPrefs.set(requireContext(), host, currentPort(), tlsPref.isChecked)
                updatePreview()
            }
            valid // returning false rejects the new value
        }

        // -------- Port editor: allow only 1..65535 --------
        portPref.setOnBindEditTextListener { et ->
            et.inputType = InputType.TYPE_CLASS_NUMBER
            et.setHint("23390")
        }
        portPref.setOnPreferenceChangeListener { _, newValue ->
            val port = (newValue as? String)?.toIntOrNull() ?: -1
            // "0", "70000" and non-numbers, which map to -1, fail; "65535" passes and is saved as
            // an Int together with the current host and TLS state.
            val valid = port in 1..65535
            if (valid) {
                StratumPrefs.set(requireContext(), currentHost(), port, tlsPref.isChecked)
                updatePreview()
            }
            valid
        }

        // -------- TLS toggle --------
        tlsPref.setOnPreferenceChangeListener { _, newValue ->
            val tls = newValue as Boolean
            StratumPrefs.set(requireContext(), currentHost(), currentPort(), tls)
            updatePreview()
            true
        }

        // -------- Choose from list (dialog) --------
        choosePref.setOnPreferenceClickListener {
            // This listener is registered again on each click, replacing any earlier one for the
            // same key, and it is tied to the view lifecycle, so it is removed when the view is
            // destroyed.
            parentFragmentManager.setFragmentResultListener("stratum_pick_result", viewLifecycleOwner) { _, bundle ->
                val uri  = bundle.getString("uri") ?: return@setFragmentResultListener
                // Unlike the activity helper, a missing host drops the result here; a missing port
                // reads as 0.
                val host = bundle.getString("host") ?: return@setFragmentResultListener
                val port = bundle.getInt("port")
                val tls  = bundle.getBoolean("tls")

                // Persist chosen pool
                StratumPrefs.set(requireContext(), host, port, tls)

                // Reflect into UI
                hostPref.text = host
                // Setting the widgets' text does not run their change listeners, so the values
                // saved above are not validated again.
                portPref.text = port.toString()
                tlsPref.isChecked = tls
                updatePreview()
            }

            StratumPickerDialogFragment
                .newInstance()
                .show(parentFragmentManager, "StratumPickerDialog")
            true
        }
    }

    // ----- helpers -----
    private fun currentHost(): String =
        (hostPref.text ?: "").trim()

    private fun currentPort(): Int =
        portPref.text?.toIntOrNull() ?: 0

    // Reads the saved values: the change listeners call this before their preference takes the new value
    private fun updatePreview() {
        previewPref.summary = StratumPrefs.currentUri(requireContext())
    }
}
