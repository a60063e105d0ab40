/*
 * Converts the wallet validator's result into a nullable message: null means the user field is
 * accepted, otherwise the returned text explains why it is not.
 */
package net.velvebex.hoodroid

object HoosatAddressValidator {

    fun validateUserField(userField: String): String? {
        val result = HoosatWalletValidator.validateUserFieldLikeBridge(userField)
        return when (result) {
            is HoosatWalletValidator.ValidationResult.Ok -> null
            is HoosatWalletValidator.ValidationResult.Err -> result.message
        }
    }
}
