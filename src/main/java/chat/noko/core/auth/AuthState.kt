package chat.noko.core.auth

/**
 * A session is in exactly one of these states; only SignedIn carries a user and an access token.
 */
public sealed interface AuthState {
    public data object Loading : AuthState
    public data object SignedOut : AuthState
    public data class SignedIn(val user: AuthUser, val accessToken: String) : AuthState

    /**
     * The account is suspended. [reason] is an optional explanation.
     */
    public data class Suspended(val reason: String? = null) : AuthState
}
