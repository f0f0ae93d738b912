/*
 * A token-taking suspend block that sends the nickname, held from construction, through
 * AuthManager's API and returns the resulting AuthUser.
 */
package chat.noko.core.auth

internal class AuthManagerSetNicknameBlock(
    private val nickname: String,
) : suspend (String) -> AuthUser {
    override suspend fun invoke(token: String): AuthUser {
        return AuthManager.requireApi().setNickname(token, nickname)
    }
}
