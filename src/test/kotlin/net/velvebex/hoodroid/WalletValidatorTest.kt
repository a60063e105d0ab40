/*
 * Checks the user-field validator on a wallet address optionally followed by a dot and a worker
 * name, using the shared ADDRESS fixture. Results are compared as whole Ok(address, worker) or
 * Err(message) values, so the expected messages must match character for character.
 */
package net.velvebex.hoodroid

import net.velvebex.hoodroid.HoosatWalletValidator.ValidationResult.Err
import net.velvebex.hoodroid.HoosatWalletValidator.ValidationResult.Ok
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class WalletValidatorTest {

    private fun check(user: String) = HoosatWalletValidator.validateUserFieldLikeBridge(user)

    @Test
    fun addressesAreCheckedByPrefixCaseAndChecksum() {
        // Surrounding spaces are trimmed and the text after the dot becomes the worker.
        assertEquals(Ok(ADDRESS, "rig1"), check(" $ADDRESS.rig1 "))
        // An address without its prefix is accepted, but Ok carries the prefixed form.
        assertEquals(Ok(ADDRESS, null), check(ADDRESS.removePrefix("hoosat:")))
        // An all-uppercase address is accepted and comes back still uppercase.
        assertEquals(Ok(ADDRESS.uppercase(), null), check(ADDRESS.uppercase()))

        val invalid = Err("Invalid wallet address")
        // Replacing the last character changes the checksum, so the address is rejected.
        assertEquals(invalid, check(ADDRESS.dropLast(1) + "q"))
        // Uppercasing a single letter makes the case mixed, which is rejected.
        assertEquals(invalid, check(ADDRESS.replaceFirst("q", "Q")))
        assertEquals(invalid, check("kaspa:" + ADDRESS.removePrefix("hoosat:")))
        assertEquals(Err("User is required"), check("  "))
    }

    @Test
    fun workerMustBeShortAndPlain() {
        val message = "Worker must be 1\u201332 chars: letters, digits, _ or -"
        assertEquals(Err(message), check("$ADDRESS.rig!"))
        // 33 characters is one over the limit of 32.
        assertEquals(Err(message), check("$ADDRESS." + "w".repeat(33)))
        // A trailing dot with no worker gives a null worker, not an error.
        assertEquals(Ok(ADDRESS, null), check("$ADDRESS."))
    }

    @Test
    fun userFieldValidationGivesTheMessageOrNull() {
        // validateUserField returns null for valid input and the error message otherwise.
        assertNull(HoosatAddressValidator.validateUserField("$ADDRESS.rig_1"))
        assertEquals("Invalid wallet address", HoosatAddressValidator.validateUserField("hoosat:abc"))
    }
}
