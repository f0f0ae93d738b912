/*
 * Checks that a version manifest whose desktop minimum is above the running version marks
 * UpdateManager's state as sunset after refresh.
 */
package chat.noko.core

import chat.noko.core.platform.NokoConfig
import chat.noko.stubs.StubServer
import chat.noko.stubs.StubVersion
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** The sunset gate through [UpdateManager] against the server stand-in's version manifest. */
class UpdateManagerTest {
    @Test
    fun aMinimumAboveTheRunningVersionAloneClosesTheGate() = runBlocking<Unit> {
        System.setProperty("user.home", Files.createTempDirectory("noko-update-test").toString())
        val stub = StubServer.start()
        try {
            // Only the minimum is set, as with `--desktop-minimum 99.0.0`.
            stub.settings.versions["desktop"] = StubVersion(minimum = "99.0.0")
            // The config must be installed before refresh so UpdateManager reads the stub's URL
            // and the running version 1.0.0; the stub is stopped in finally even when an assertion
            // fails.
            NokoConfig.install(isDebug = false, versionName = "1.0.0", releaseApiServer = stub.url)
            UpdateManager.refresh()
            assertTrue(assertNotNull(UpdateManager.state.value).sunset)
        } finally {
            stub.stop()
        }
    }
}
