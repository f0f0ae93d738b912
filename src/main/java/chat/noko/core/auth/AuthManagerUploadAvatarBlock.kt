/*
 * A token-taking suspend block that uploads the captured avatar bytes with their content type
 * through AuthManager's API and returns the resulting AuthUser.
 */
package chat.noko.core.auth

internal class AuthManagerUploadAvatarBlock(
    private val bytes: ByteArray,
    private val contentType: String,
) : suspend (String) -> AuthUser {
    override suspend fun invoke(token: String): AuthUser {
        return AuthManager.requireApi().uploadAvatar(token, bytes, contentType)
    }
}
