package chat.noko.core

import chat.noko.core.platform.AppPaths
import chat.noko.core.platform.DbgServerChoice
import chat.noko.core.platform.NokoConfig
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import java.io.File
import java.nio.file.Files
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/** Settings, personas and characters through [SettingsManager], on a scratch data folder. */
class SettingsManagerTest {
    @BeforeTest
    fun setUp() {
        // Everything under ~/.noko goes to a scratch home (the first test class to touch it wins).
        System.setProperty("user.home", Files.createTempDirectory("noko-settings-test").toString())
        runBlocking { SettingsManager.initSecure() }
    }

    @Test
    fun settingsAndPersonasSurviveAFreshStart() = runBlocking<Unit> {
        SettingsManager.setAmoledMode(true)
        SettingsManager.setReplyLength("long")
        val persona = PersonaEntry(id = "p-fresh", type = PersonaType.PERSONA, name = "Mika", description = "me")
        SettingsManager.saveEntry(persona)

        // A second JVM on the same data folder starts the settings store from disk.
        val home = AppPaths.files.parent.toString()
        // The same Java binary and classpath let the child run this file's main.
        val java = File(System.getProperty("java.home"), "bin/java").path
        val proc = ProcessBuilder(
            java, "-cp", System.getProperty("java.class.path"), "-Duser.home=$home",
            "chat.noko.core.SettingsManagerTestKt",
        ).redirectErrorStream(true).start()
        // Output is read to the end before waiting, so the child never stalls on a full pipe.
        val out = proc.inputStream.bufferedReader().readText()
        assertEquals(0, proc.waitFor(), out)
        assertTrue("amoled=true" in out, out)
        assertTrue("reply=long" in out, out)
        assertTrue("personas=Mika" in out, out)
    }

    @Test
    fun personasAndCharactersAreSavedListedAndDeleted() = runBlocking<Unit> {
        val persona = PersonaEntry(id = "p-1", type = PersonaType.PERSONA, name = "Ren")
        val character = PersonaEntry(id = "c-1", type = PersonaType.CHARACTER, name = "Aiko", greetingMessage = "Hi!")
        SettingsManager.saveEntry(persona)
        SettingsManager.saveEntry(character)
        assertTrue(persona in SettingsManager.personas.first())
        // The personas list leaves out CHARACTER entries.
        assertFalse(character in SettingsManager.personas.first())
        assertTrue(character in SettingsManager.characters.first())

        // Saving under the same id replaces the entry.
        SettingsManager.saveEntry(character.copy(name = "Aiko 2"))
        assertEquals(listOf("Aiko 2"), SettingsManager.characters.first().filter { it.id == "c-1" }.map { it.name })

        SettingsManager.deleteEntry("c-1")
        assertTrue(SettingsManager.allEntries.first().none { it.id == "c-1" })
        assertTrue(persona in SettingsManager.allEntries.first())
    }

    @Test
    fun settingRulesTheScreensRestOn() = runBlocking<Unit> {
        // Unset reply length and unknown values read as "auto".
        SettingsManager.setReplyLength("medium")
        assertEquals("auto", SettingsManager.replyLength.first())

        // Enabling the biometric lock turns stream notifications off; disabling leaves them.
        SettingsManager.setNokoPolkitStreamNotifications(true)
        SettingsManager.setBiometricAuth(true)
        assertFalse(SettingsManager.nokoPolkitStreamNotifications.first())
        SettingsManager.setNokoPolkitStreamNotifications(true)
        SettingsManager.setBiometricAuth(false)
        assertTrue(SettingsManager.nokoPolkitStreamNotifications.first())

        // The debug server choice reaches the config at once.
        SettingsManager.setDbgServerChoice(DbgServerChoice.LOCAL)
        // The config is read straight after the setter, with no flow to wait on.
        assertEquals(DbgServerChoice.LOCAL, NokoConfig.dbgServerChoice)

        // The onboarding flag is false until stored, and reset by storing false.
        SettingsManager.setOnboardingComplete()
        assertTrue(SettingsManager.onboardingComplete.first())
        SettingsManager.setOnboardingComplete(false)
        assertFalse(SettingsManager.onboardingComplete.first())
    }
}

/** Run in a fresh JVM by [SettingsManagerTest]: prints what a new start reads back. */
fun main() = runBlocking<Unit> {
    // Basic init runs before secure init, and only then are values read.
    SettingsManager.initBasic()
    SettingsManager.initSecure()
    println("amoled=${SettingsManager.amoledMode.first()}")
    println("reply=${SettingsManager.replyLength.first()}")
    println("personas=" + SettingsManager.personas.first().joinToString(",") { it.name })
}
