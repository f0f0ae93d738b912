/*
 * Keeps one BiometricAuthenticator per composition, reused across recompositions through remember.
 */
package chat.noko.ui.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun rememberBiometricAuthenticator(): BiometricAuthenticator = remember { BiometricAuthenticator() }
