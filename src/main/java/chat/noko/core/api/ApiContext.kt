package chat.noko.core.api

import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.AuthState
import chat.noko.core.platform.NokoConfig
import chat.noko.model.provider

/**
 * Credential + endpoint selector for chat calls.
 * Signed-in: Noko backend with a freshly refreshed access token. Signed-out: the provider's
 * base URL (or the debug override) with the user's own API key.
 */
object ApiContext {

    data class Resolved(
        val bearer: String,
        /** Base URL the request is sent to. */
        val baseUrl: String,
        val viaServer: Boolean,
    )

    /**
     * Resolve credentials + endpoint **at send time**. Signed-in goes through Noko (fresh token);
     * signed-out goes direct to the provider with the user's key.
     */
    suspend fun resolveFresh(legacyApiKey: String = ""): Resolved {
        val state = AuthManager.state.value
        if (state is AuthState.SignedIn) {
            // If the refresh gives null, the cached token is sent anyway and may be expired.
            val fresh = AuthManager.ensureFreshAccess() ?: state.accessToken
            return Resolved(
                bearer = fresh,
                baseUrl = NokoConfig.apiServerBase.trimEnd('/') + "/v1/inference",
                viaServer = true,
            )
        }
        return Resolved(
            bearer = legacyApiKey,
            // Debug override, else the signed-out direct endpoint.
            baseUrl = NokoConfig.dbgProviderUrl.ifBlank { provider.baseUrl },
            viaServer = false,
        )
    }
}
