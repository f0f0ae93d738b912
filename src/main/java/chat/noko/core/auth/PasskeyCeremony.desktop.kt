package chat.noko.core.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Desktop has no native WebAuthn API — sign-in falls back to the phone-bridge. */
@Composable
fun rememberPasskeyCeremony(): PasskeyCeremony =
    remember { PasskeyCeremony() }
