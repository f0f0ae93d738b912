/*
 * A closed set of three biometric outcomes, so a when over them needs no else branch.
 */
package chat.noko.ui.platform

sealed class BiometricResult {
    data object Success : BiometricResult()
    data object Failed : BiometricResult()
    data object Unavailable : BiometricResult()
}
