/*
 * Holds process-wide build and debug settings, filled by install and read elsewhere, with
 * apiServerBase choosing the API host from them. Every property keeps its default until install
 * runs. Install overwrites all of them except dbgServerChoice, which stays publicly writable, so a
 * server choice made at runtime survives a later install.
 */
package chat.noko.core.platform

object NokoConfig {
    var isDebug: Boolean = false
        internal set
    var dbgApiKey: String = ""
        internal set
    var dbgRequireApiKey: Boolean = true
        internal set
    var flagModelsUnlock: Boolean = false
        internal set
    var flagAutoSkipOnboarding: Boolean = false
        internal set
    var versionName: String = "0.0.0"
        internal set
    var gitSha: String = ""
        internal set
    var dbgProviderUrl: String = ""
        internal set
    var dbgApiServer: String = ""
        internal set
    var dbgDevLoginEmail: String = ""
        internal set
    var releaseApiServer: String = "https://api.companion.example"
        internal set
    var environment: String = "prod"
        internal set
    /**
     * Null means no explicit choice, and apiServerBase then falls back to dbgApiServer or the
     * release server.
     */
    var dbgServerChoice: DbgServerChoice? = null

    fun install(
        isDebug: Boolean,
        dbgApiKey: String = "",
        dbgRequireApiKey: Boolean = true,
        flagModelsUnlock: Boolean = false,
        flagAutoSkipOnboarding: Boolean = false,
        versionName: String = "0.0.0",
        gitSha: String = "",
        dbgProviderUrl: String = "",
        dbgApiServer: String = "",
        dbgDevLoginEmail: String = "",
        releaseApiServer: String = "https://api.companion.example",
        environment: String = "prod",
    ) {
        this.isDebug = isDebug
        this.dbgApiKey = dbgApiKey
        this.dbgRequireApiKey = dbgRequireApiKey
        this.flagModelsUnlock = flagModelsUnlock
        this.flagAutoSkipOnboarding = flagAutoSkipOnboarding
        this.versionName = versionName
        this.gitSha = gitSha
        this.dbgProviderUrl = dbgProviderUrl
        this.dbgApiServer = dbgApiServer
        this.dbgDevLoginEmail = dbgDevLoginEmail
        this.releaseApiServer = releaseApiServer
        this.environment = environment
    }

    /** Local server base URL: [dbgApiServer] if set, else the host's port 8080 (10.0.2.2 from the Android emulator). */
    val dbgLocalServerBase: String
        get() = if (dbgApiServer.isBlank()) {
            if (PlatformInfo.isAndroid) "http://10.0.2.2:8080"
            else "http://localhost:8080"
        } else dbgApiServer

    /**
     * Release builds ignore every debug setting. In debug, an explicit choice wins; with none, a
     * non-blank dbgApiServer is used, else the release server. Example: debug, choice null,
     * dbgApiServer blank gives releaseApiServer.
     */
    val apiServerBase: String
        get() = when {
            !isDebug -> releaseApiServer
            dbgServerChoice == DbgServerChoice.LOCAL -> dbgLocalServerBase
            dbgServerChoice == DbgServerChoice.LIVE -> releaseApiServer
            dbgApiServer.isNotBlank() -> dbgApiServer
            else -> releaseApiServer
        }
}
