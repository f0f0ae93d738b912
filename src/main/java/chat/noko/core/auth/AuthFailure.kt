package chat.noko.core.auth

import chat.noko.core.api.ApiException

/**
 * Centralized reaction to an API failure.
 *
 * Two server cues, different meanings:
 *  - `account_suspended` error code — markSuspended() is called and
 *    [AuthFailureKind.Suspended] is returned.
 *  - plain 401 on a *signed-in* session — a token refresh is attempted first;
 *    only a refresh that fails with a 401/403 [AuthException] (or fails without
 *    an error) triggers a sign-out. Any other refresh failure keeps the user
 *    signed in and returns [AuthFailureKind.None].
 *
 * Returns the [AuthFailureKind] the caller should surface to the user.
 */
suspend fun reactToAuthFailure(e: Throwable): AuthFailureKind {
    // Only ApiException carries the status and error code checked below; every other exception is
    // left to the caller.
    if (e !is ApiException) return AuthFailureKind.None
    if (e.errorCode == "account_suspended") {
        // Failure to record suspension is swallowed so the caller still gets Suspended.
        runCatching { AuthManager.markSuspended(e.message) }
        return AuthFailureKind.Suspended
    }
    // A 401 while signed out has no session to refresh, so it falls through to None.
    if (e.httpStatus == 401 && AuthManager.state.value is AuthState.SignedIn) {
        val refreshed = runCatching { AuthManager.refresh() }
        if (refreshed.getOrDefault(false)) {
            // The refresh went through.
            return AuthFailureKind.SessionExpired
        }
        // Only sign out when the refresh failed because the session is genuinely dead
        // (the server said 401/403). Any other refresh failure leaves the user signed in.
        val refreshError = refreshed.exceptionOrNull()
        // A refresh that returns false without throwing leaves no error, which also counts as a
        // dead session; network or server failures do not.
        val sessionDead = refreshError == null || (refreshError is AuthException && refreshError.isUnauthorized)
        if (!sessionDead) return AuthFailureKind.None
        runCatching { AuthManager.signOut() }
        return AuthFailureKind.SessionExpired
    }
    return AuthFailureKind.None
}
