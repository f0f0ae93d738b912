package chat.noko.core.auth

/** Outcome of a platform passkey ceremony. */
sealed interface PasskeyResult {
    /** The ceremony finished; [payloadJson] is the credential JSON to send to the server. */
    data class Success(val payloadJson: String) : PasskeyResult

    /** The user dismissed the ceremony. */
    data object Cancelled : PasskeyResult

    /** The ceremony failed or is not available; [message] says why. */
    data class Failure(val message: String) : PasskeyResult
}
