package chat.noko.core.auth

/**
 * Result of [reactToAuthFailure]: what the caller should show the user.
 */
enum class AuthFailureKind {
    /** The account has been suspended. */
    Suspended,

    /** The session was refreshed or ended by signing out. */
    SessionExpired,

    /** Nothing session-related was done; the caller surfaces the failure itself. */
    None,
}
