package chat.noko.ui.platform

import androidx.compose.foundation.text.KeyboardOptions

// Desktop has no virtual keyboard — incognito prefs are
// simply not applied here.
fun incognitoKeyboardOptions(): KeyboardOptions = KeyboardOptions.Default
