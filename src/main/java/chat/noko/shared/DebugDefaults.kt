package chat.noko.shared

/**
 * Build constants and debug defaults of the app.
 */
object DebugDefaults {
    /**
     * The desktop application body installs these values into NokoConfig; the JVM properties
     * `noko.debug=true` and `noko.api.server` override IS_RELEASE and NOKO_API_SERVER there.
     */
    const val IS_RELEASE = true
    const val VERSION_NAME = "1.5.1"
    const val GIT_SHA = "df96cd9"
    const val NOKO_API_SERVER = "https://api.chat-service.example"
    const val NOKO_ENV = "prod"

    /**
     * Empty debug values mean no preset key, server or autologin address.
     */
    const val DBG_API_KEY = ""
    const val DBG_PROVIDER_URL = ""
    const val DBG_API_SERVER = ""
    const val DBG_DEVLOGIN_EMAIL = ""
    const val DBG_REQUIRE_API_KEY = true

    const val FLAG_MODELS_UNLOCK = false
    const val FLAG_AUTOSKIP_ONBOARDING = false
}
