package chat.noko.ui.screens

import chat.noko.core.ChatStorage
import chat.noko.core.SettingsManager
import chat.noko.core.auth.AuthManager
import chat.noko.core.platform.NokoConfig
import chat.noko.model.PersonaType
import chat.noko.stubs.StubServer
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * One server stand-in and one scratch data folder for the settings screen tests: the settings
 * store and the sealed storage are process-wide, so they are set up once and shared.
 */
internal object ScreenTestEnv {
    /**
     * Lazy, so the scratch home is set once per process, before the server starts.
     */
    val stub: StubServer by lazy {
        // A later call in the same process reuses the folder made by the first.
        if (System.getProperty("noko.screen.test.home") == null) {
            val home = Files.createTempDirectory("noko-screens").toString()
            System.setProperty("noko.screen.test.home", home)
            // Files the app keeps under the user's home go into the scratch folder.
            System.setProperty("user.home", home)
        }
        StubServer.start()
    }

    /** Points the app at the stand-in, loads the stores and signs out. */
    fun setUp(): StubServer = runBlocking {
        val s = stub
        // Installs the config with debug off. Tests that need debug reinstall it after this.
        NokoConfig.install(isDebug = false, releaseApiServer = s.url)
        SettingsManager.initBasic()
        SettingsManager.initSecure()
        ChatStorage.init()
        // A failed sign-out is ignored, for instance when nobody is signed in.
        runCatching { AuthManager.signOut() }
        // Device approval is off unless a test turns it on after setUp.
        s.settings.approveDevicesFor = null
        s
    }

    /** Leaves no personas, characters or session behind for the tests that follow. */
    fun tearDown() {
        clearEntries(PersonaType.PERSONA)
        clearEntries(PersonaType.CHARACTER)
        runBlocking { runCatching { AuthManager.signOut() } }
    }

    /** Removes every stored entry of [type]. */
    fun clearEntries(type: PersonaType) = runBlocking {
        // Deletes one id at a time from a snapshot of the entries taken first.
        SettingsManager.allEntries.first().filter { it.type == type }.forEach { SettingsManager.deleteEntry(it.id) }
    }

    fun entries(type: PersonaType) = runBlocking { SettingsManager.allEntries.first().filter { it.type == type } }
}
