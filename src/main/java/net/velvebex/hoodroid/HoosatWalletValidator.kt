/*
 * Checks a pool user field of the form address.worker. The text is trimmed and split at its first
 * dot. The address part must carry an allowed prefix and pass a bech32-style polymod checksum
 * whose last 8 payload symbols are the checksum. A bare payload without a known prefix is retried
 * with "hoosat:". The worker, if present, must match a short name pattern. The outcome is Ok,
 * holding the normalized address and the worker, or Err, holding a message.
 */
package net.velvebex.hoodroid

import java.util.Locale

object HoosatWalletValidator {

    // Allowed HRP (wajib dipisahkan dengan ':')
    private val ALLOWED_HRPS = setOf(
        "hoosat",
        "hoosattest",
        "htndev",
        "hoosatsim"
    )

    /**
     * The position of each symbol in this string is its 5-bit value.
     */
    private const val CHARSET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"
    private const val CHECKSUM_LEN = 8

    /**
     * Reverse lookup indexed by character code, where -1 marks a character that is not in CHARSET.
     */
    private val CHARSET_REV = IntArray(128) { -1 }.apply {
        for (i in CHARSET.indices) this[CHARSET[i].code] = i
    }

    /**
     * polyMod XORs in one of these constants for each set bit among the 5 bits it shifts out of
     * the top.
     */
    private val GENERATOR = longArrayOf(
        0x98f2bc8e61L,
        0x79b76d99e2L,
        0xf33e5fb3c4L,
        0xae2eabe2a8L,
        0x1e4f43e470L
    )

    // Worker: 1..32 char; yg tidak valid -> error
    private val WORKER_REGEX = Regex("^[A-Za-z0-9_-]{1,32}$")

    sealed class ValidationResult {
        data class Ok(val normalizedAddress: String, val worker: String?) : ValidationResult()
        data class Err(val message: String) : ValidationResult()
    }

    /**
     * Bridge-style:
     * - Address invalid => Err
     * - Worker invalid => Err
     */
    fun validateUserFieldLikeBridge(userFieldRaw: String): ValidationResult {
        val userField = userFieldRaw.trim()
        if (userField.isEmpty()) return ValidationResult.Err("User is required")

        val (addrPart, workerPart) = splitAddressAndWorker(userField)

        val normalized = normalizeAddress(addrPart)
            ?: return ValidationResult.Err("Invalid wallet address")

        // A missing worker is accepted (no dot, or nothing after the dot); only a worker that is
        // present has to match.
        if (workerPart != null && !workerPart.matches(WORKER_REGEX)) {
            return ValidationResult.Err("Worker must be 1\u201332 chars: letters, digits, _ or -")
        }

        return ValidationResult.Ok(normalizedAddress = normalized, worker = workerPart)
    }

    fun splitAddressAndWorker(userField: String): Pair<String, String?> {
        return if ('.' !in userField) {
            userField to null
        } else {
            // With limit = 3, anything after a second dot is dropped, so "addr.w1.extra" gives
            // ("addr", "w1").
            val parts = userField.split('.', limit = 3)
            if (parts.size >= 2) {
                val a = parts[0]
                // An empty worker, as in "addr.", becomes null rather than "".
                val w = parts[1].takeIf { it.isNotEmpty() }
                a to w
            } else userField to null
        }
    }

    /**
     * Normalisasi alamat:
     * - Kalau input sudah "prefix:payload" dan prefix valid => pakai as-is (trim), validasi checksum.
     * - Kalau input "payload" tanpa prefix => coba "hoosat:"+payload, validasi checksum.
     * - Selain itu: tolak.
     */
    private fun normalizeAddress(inputRaw: String): String? {
        val input = inputRaw.trim()

        // Case 1: input sudah address valid (harus ada ':' dan HRP allowed + checksum valid)
        if (isValidHoosatBech32(input)) return input

        // Case 2: input tanpa prefix
        val hasAllowedPrefix = hasKnownHrpPrefix(input)
        // The retry happens only when no allowed prefix is present, so "hoosat:bad" is rejected
        // rather than tried as "hoosat:hoosat:bad".
        if (!hasAllowedPrefix) {
            val candidate = "hoosat:$input"
            if (isValidHoosatBech32(candidate)) return candidate
        }

        return null
    }

    private fun hasKnownHrpPrefix(s: String): Boolean {
        val idx = s.lastIndexOf(':')
        // The prefix is found with lastIndexOf(':'), the same way isValidHoosatBech32 finds it;
        // idx <= 0 covers no colon and a leading colon.
        if (idx <= 0) return false
        val hrp = s.substring(0, idx).lowercase(Locale.ROOT)
        return ALLOWED_HRPS.contains(hrp)
    }

    /**
     * Validator bech32 sederhana:
     * - ASCII printable
     * - no mixed-case (kecuali all-lower / all-upper, kita konversi ke lower untuk checksum)
     * - HRP harus allowed
     * - checksum bech32 murni (CHECKSUM_LEN=8)
     */
    private fun isValidHoosatBech32(encoded: String): Boolean {
        if (!allAscii33to126(encoded)) return false
        // All-upper and all-lower input both pass, and the checksum is then computed on the
        // lowercased text.
        if (isMixedCase(encoded)) return false

        val data = encoded.lowercase(Locale.ROOT)
        val sep = data.lastIndexOf(':')
        if (sep < 1) return false
        // Requires at least CHECKSUM_LEN characters after the separator, so "hoosat:abc" fails
        // here.
        if (sep + 1 + CHECKSUM_LEN > data.length) return false

        val hrp = data.substring(0, sep)
        if (!ALLOWED_HRPS.contains(hrp)) return false

        val payload = data.substring(sep + 1)
        if (payload.length < CHECKSUM_LEN) return false // minimal

        val values = IntArray(payload.length)
        for (i in payload.indices) {
            val c = payload[i]
            if (c.code >= 128) return false
            val v = CHARSET_REV[c.code]
            if (v == -1) return false
            values[i] = v
        }

        // The checksum input is each prefix character's low 5 bits, then a 0, then the payload
        // values; for example, 'h' (104) gives 104 and 31 = 8.
        val hrpExp = prefixToUint5Array(hrp)
        val expanded = ArrayList<Int>(hrpExp.size + 1 + values.size)
        expanded.addAll(hrpExp)
        expanded.add(0)
        expanded.addAll(values.toList())

        // Valid only if the polymod over the whole sequence, checksum symbols included, comes out
        // as zero.
        return polyMod(expanded) == 0L
    }

    private fun allAscii33to126(s: String): Boolean {
        for (ch in s) {
            if (ch.code !in 33..126) return false
        }
        return true
    }

    private fun isMixedCase(s: String): Boolean {
        var hasUp = false
        var hasLo = false
        for (ch in s) {
            // Only letters count, so digits and ':' never make a string mixed-case.
            if (ch.isLetter()) {
                if (ch.isUpperCase()) hasUp = true else hasLo = true
                if (hasUp && hasLo) return true
            }
        }
        return false
    }

    private fun prefixToUint5Array(prefix: String): List<Int> {
        val out = ArrayList<Int>(prefix.length)
        for (ch in prefix) out.add(ch.code and 31)
        return out
    }

    /**
     * chk holds a 40-bit remainder. Each step takes bits 35 to 39 as top, shifts the low 35 bits
     * left by 5, adds v, and then XORs in the generator for each set bit of top. The final XOR
     * with 1 turns a valid input into 0.
     */
    private fun polyMod(values: List<Int>): Long {
        var chk = 1L
        for (v in values) {
            val top = chk ushr 35
            chk = ((chk and 0x7ffffffffL) shl 5) xor v.toLong()
            for (i in GENERATOR.indices) {
                if (((top ushr i) and 1L) == 1L) chk = chk xor GENERATOR[i]
            }
        }
        return chk xor 1L
    }
}
