/*
 * A token-taking suspend block that deletes the avatar through AuthManager's API and returns the
 * AuthUser the call gives back.
 */
package chat.noko.core.auth

internal class AuthManagerDeleteAvatarBlock : suspend (String) -> AuthUser {
    override suspend fun invoke(token: String): AuthUser {
        return AuthManager.requireApi().deleteAvatar(token)
    }
}
