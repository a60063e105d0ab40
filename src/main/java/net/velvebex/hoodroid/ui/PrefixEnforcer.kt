/*
 * Keeps an EditText's text in the form prefix plus one core value: attach seeds or normalizes the
 * field once, then a TextWatcher reruns the same normalization after every edit. Each pass trims
 * the input, drops any leading copies of the Hoosat prefix in any letter case, cuts the core at
 * its first dot and puts the given prefix back, rewriting the field only when the result differs.
 * A local updating flag stops the setText and setSelection calls made here from re-entering the
 * normalization.
 */
package net.velvebex.hoodroid.ui

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

object PrefixEnforcer {

    // Remove leading "hoosat:" (case-insensitive) repeatedly
    private fun removeLeadingHoosatVariants(s: String): String {
        var t = s.trim()
        // For example, " hoosat:HOOSAT:abc.w1" becomes "abc.w1" here and "abc" after
        // stripWorkerSuffix; the text is trimmed only before the first removal.
        while (t.length >= 7 && t.substring(0, 7).equals("hoosat:", ignoreCase = true)) {
            t = t.substring(7)
        }
        return t
    }

    // Cut anything after a '.' (worker suffix), keep "core" only
    private fun stripWorkerSuffix(core: String): String {
        val dot = core.indexOf('.')
        return if (dot >= 0) core.substring(0, dot) else core
    }

    fun attach(edit: EditText, prefix: String) {
        var updating = false

        fun normalizeAndFixCursor() {
            if (updating) return

            val raw  = edit.text?.toString().orEmpty()
            val core = stripWorkerSuffix(removeLeadingHoosatVariants(raw))
            val fixed = "$prefix$core"

            if (fixed != raw) {
                updating = true
                edit.setText(fixed)
                // put cursor after the prefix by default
                val pos = edit.selectionStart.coerceAtLeast(prefix.length).coerceAtMost(fixed.length)
                edit.setSelection(pos)
                updating = false
            } else {
                // keep cursor >= prefix length
                if (edit.selectionStart < prefix.length) {
                    updating = true
                    edit.setSelection(prefix.length.coerceAtMost(fixed.length))
                    updating = false
                }
            }
        }

        // Initial seed
        if (edit.text.isNullOrEmpty()) {
            updating = true
            edit.setText(prefix)
            edit.setSelection(prefix.length)
            updating = false
        } else {
            normalizeAndFixCursor()
        }

        edit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) = normalizeAndFixCursor()
        })
    }

    fun attachHoosat(edit: EditText) = attach(edit, "hoosat:")
}
