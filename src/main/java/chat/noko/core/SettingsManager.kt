/*
 * Keeps the app's settings in one object: plain preferences are read as cold flows built over the
 * DataStore, and secret data is decoded from SecureStorage into in-memory StateFlows. Callers are
 * expected to run initBasic first, since it only reads preferences, and then initSecure, which
 * fills the personas, API key and presets and repairs a stale preset or model selection. Most
 * setters are one-line DataStore edits. The exceptions are setAmoledMode, which also updates an
 * in-memory cache, and setDbgServerChoice, which also pushes the value into NokoConfig. Per-chat
 * overrides live only in memory and are never written to disk.
 */
package chat.noko.core

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import chat.noko.core.platform.DbgServerChoice
import chat.noko.core.platform.NokoConfig
import chat.noko.core.platform.NokoPrefs
import chat.noko.core.platform.SecureStorage
import chat.noko.model.MODEL_ID_YUME
import chat.noko.model.PersonaEntry
import chat.noko.model.PromptPreset
import chat.noko.model.builtInPresets
import chat.noko.model.isModelSupportedByPreset
import chat.noko.model.nokoJson
import kotlin.io.encoding.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer

/**
 * SecureStorage key for the API key; doInitSecure reads it and treats a missing value as "".
 */
private const val KEY_API_KEY = "api_key"

/**
 * SecureStorage key whose value is the Base64 text of the sealed persona JSON, written by
 * writeEncryptedPersonas and read back by loadEncryptedPersonas.
 */
private const val KEY_PERSONAS_JSON = "personas_json"

/**
 * SecureStorage key for a JSON list of PromptPreset; on load, any entry whose id matches a
 * built-in preset is discarded.
 */
private const val KEY_PRESETS_JSON = "prompt_presets_json"

/** Seal label for the personas blob. */
private const val SEAL_LABEL_PERSONAS = "personas_v1"

/** Optional hook that seeds debug data; null when unset. */
var debugSeedHook: (() -> Unit)? = null

/**
 * The app's settings: plain preferences in the DataStore ([NokoPrefs]), and the secret ones
 * (personas, API key, custom presets) sealed in [SecureStorage]. Flows are cold and emit on every
 * preference change.
 */
object SettingsManager {
    /**
     * A getter, so NokoPrefs.store is looked up on every access instead of being captured when the
     * object is first initialised.
     */
    private val store: DataStore<Preferences> get() = NokoPrefs.store

    /**
     * DataStore keys are identified by their string names, so renaming a string here leaves the
     * value stored under the old name unreachable.
     */
    val AMOLED_MODE = booleanPreferencesKey("amoled_mode")
    val ONBOARDING_COMPLETE = booleanPreferencesKey("onboarding_complete")
    val REDUCE_MOTION = booleanPreferencesKey("reduce_motion")
    val HAPTICS_ENABLED = booleanPreferencesKey("haptics_enabled")
    val NOKO_POLKIT = booleanPreferencesKey("noko_polkit")
    val NOKO_POLKIT_TRIM_EMOJIS = booleanPreferencesKey("noko_polkit_trim_emojis")
    val NOKO_POLKIT_STRUCTURE_ACTIONS = booleanPreferencesKey("noko_polkit_structure_actions")
    val NOKO_POLKIT_STREAM_NOTIFICATIONS = booleanPreferencesKey("noko_polkit_stream_notifications")
    val BIOMETRIC_AUTH = booleanPreferencesKey("biometric_auth")
    val SCREEN_SECURITY = booleanPreferencesKey("screen_security")
    val INCOGNITO_KEYBOARD = booleanPreferencesKey("incognito_keyboard")
    val CLEAR_CLIPBOARD = booleanPreferencesKey("clear_clipboard")
    val HIDE_FROM_RECENTS = booleanPreferencesKey("hide_from_recents")
    val INTERNAL_THOUGHTS = booleanPreferencesKey("internal_thoughts")
    val REPLY_LENGTH = stringPreferencesKey("reply_length")
    val SELECTED_PRESET_ID = stringPreferencesKey("selected_preset_id")
    val SELECTED_MODEL_ID = stringPreferencesKey("selected_model_id")
    val SELECTED_MODEL_NAME = stringPreferencesKey("selected_model_name")
    /**
     * Int key, unlike the string keys around it.
     */
    val SELECTED_MODEL_CONTEXT_LENGTH = intPreferencesKey("selected_model_context_length")
    val SELECTED_MODEL_RESERVE_INPUT_MICROS_PER_MTOK =
        longPreferencesKey("selected_model_reserve_input_micros_per_mtok")
    val SELECTED_MODEL_PROVIDER_ID = stringPreferencesKey("selected_model_provider_id")
    val SELECTED_PERSONA_ID = stringPreferencesKey("selected_persona_id")
    val SELECTED_CHARACTER_ID = stringPreferencesKey("selected_character_id")
    val ACCOUNT_USERNAME = stringPreferencesKey("account_username")
    val UPDATE_DISMISSED_VERSION = stringPreferencesKey("update_dismissed_version")
    val APP_VERSION_MANIFEST = stringPreferencesKey("app_version_manifest")
    val CHARACTER_PICKER_SORT = stringPreferencesKey("character_picker_sort")
    val CHARACTER_POLICY_FORMAT_NAME = booleanPreferencesKey("character_policy_format_name")
    val CHARACTER_POLICY_HTML_STRIP = booleanPreferencesKey("character_policy_html_strip")
    /**
     * Holds a DbgServerChoice enum name; initBasic parses it back with valueOf and silently
     * ignores names that no longer match.
     */
    val DBG_SERVER_CHOICE = stringPreferencesKey("dbg_server_choice")
    /**
     * Holds SendLongPressAction.name, as written by setSendLongPressAction.
     */
    val SEND_LONG_PRESS_ACTION = stringPreferencesKey("send_long_press_action")
    val SHOW_AVATARS = booleanPreferencesKey("show_avatars")
    val SHOW_NAMES = booleanPreferencesKey("show_names")
    val SHOW_FORMAT_CHIPS = booleanPreferencesKey("show_format_chips")
    val REMEMBER_CHAT_PERSONA = booleanPreferencesKey("remember_chat_persona")
    val WARN_SHORT_FIRST_MESSAGE = booleanPreferencesKey("warn_short_first_message")
    val ZEN_HINT_SHOWN = booleanPreferencesKey("zen_hint_shown")
    val TOUR_EXPLORE_PENDING = booleanPreferencesKey("tour_explore_pending")
    val TOUR_CHAT_PENDING = booleanPreferencesKey("tour_chat_pending")

    internal val personasMutex = Mutex()
    /**
     * Filled by doInitSecure from the sealed store, and the single source feeding allEntries,
     * personas and characters.
     */
    internal val _personasFlow = MutableStateFlow<List<PersonaEntry>>(emptyList())
    private val _apiKey = MutableStateFlow("")
    /**
     * Holds only the built-in presets until initSecure merges in the stored ones.
     */
    private val _presets = MutableStateFlow(builtInPresets())
    /**
     * These three values are kept in memory only and are changed solely through
     * setActiveChatOverrides.
     */
    private val _midChatActive = MutableStateFlow(false)
    private val _activeChatInternalThoughts = MutableStateFlow<Boolean?>(null)
    private val _activeChatReplyLength = MutableStateFlow<String?>(null)
    /**
     * Null until initBasic or setAmoledMode runs; while null, isAmoled falls back to a blocking
     * read.
     */
    private var amoledCache: Boolean? = null
    /**
     * Read and written only while initMutex is held.
     */
    private var secureInitDone = false
    private val initMutex = Mutex()

    /**
     * Each of these getters builds a new cold flow over store.data on every access, so collectors
     * see later edits.
     */
    val tourChatPending: Flow<Boolean> get() = TourChatPendingFlow(store.data)
    val accountUsername: Flow<String> get() = AccountUsernameFlow(store.data)
    val updateDismissedVersion: Flow<String> get() = UpdateDismissedVersionFlow(store.data)
    val amoledMode: Flow<Boolean> get() = AmoledModeFlow(store.data)
    val onboardingComplete: Flow<Boolean> get() = OnboardingCompleteFlowMapper(OnboardingCompleteFlow(store.data))
    val reduceMotion: Flow<Boolean> get() = ReduceMotionFlow(store.data)
    val hapticsEnabled: Flow<Boolean> get() = HapticsEnabledFlow(store.data)
    val nokoPolkit: Flow<Boolean> get() = NokoPolkitFlow(store.data)
    val nokoPolkitTrimEmojis: Flow<Boolean> get() = NokoPolkitTrimEmojisFlow(store.data)
    val nokoPolkitStructureActions: Flow<Boolean> get() = NokoPolkitStructureActionsFlow(store.data)
    val nokoPolkitStreamNotifications: Flow<Boolean> get() = NokoPolkitStreamNotificationsFlow(store.data)
    val screenSecurity: Flow<Boolean> get() = ScreenSecurityFlow(store.data)
    val incognitoKeyboard: Flow<Boolean> get() = IncognitoKeyboardFlow(store.data)
    val clearClipboard: Flow<Boolean> get() = ClearClipboardFlow(store.data)
    val hideFromRecents: Flow<Boolean> get() = HideFromRecentsFlow(store.data)
    val biometricAuth: Flow<Boolean> get() = BiometricAuthFlow(store.data)
    /**
     * Unlike the getters above, these three are built once over _personasFlow and shared by every
     * caller.
     */
    val allEntries: Flow<List<PersonaEntry>> = PersonaEntriesFlow(_personasFlow)
    val personas: Flow<List<PersonaEntry>> = PersonasFlow(allEntries)
    val characters: Flow<List<PersonaEntry>> = CharactersFlow(allEntries)
    val selectedModelProviderId: Flow<String> get() = ModelProviderIdFlow(store.data)
    val selectedModelId: Flow<String> get() = ModelIdFlow(store.data)
    val selectedModelName: Flow<String> get() = ModelNameFlow(store.data)
    val selectedModelReserveInputMicrosPerMtok: Flow<Long>
        get() = LongPassThroughFlow(ModelReserveInputFlow(store.data))
    val selectedPresetId: Flow<String> get() = PresetIdFlow(store.data)
    val internalThoughts: Flow<Boolean> get() = InternalThoughtsFlow(store.data)
    val replyLength: Flow<String> get() = ReplyLengthFlow(store.data)
    val selectedPersonaId: Flow<String?> get() = PersonaIdFlow(store.data)
    val selectedCharacterId: Flow<String?> get() = CharacterIdFlow(store.data)
    val characterPickerSort: Flow<String> get() = CharacterPickerSortFlow(store.data)
    val characterPolicyFormatName: Flow<Boolean> get() = FormatNameFlow(store.data)
    val characterPolicyHtmlStrip: Flow<Boolean> get() = HtmlStripFlow(store.data)
    val rememberChatPersona: Flow<Boolean> get() = RememberChatPersonaFlow(store.data)
    val showAvatars: Flow<Boolean> get() = AvatarsFlow(store.data)
    val showNames: Flow<Boolean> get() = NamesFlow(store.data)
    val showFormatChips: Flow<Boolean> get() = FormatChipsFlow(store.data)
    val sendLongPressAction: Flow<SendLongPressAction> get() = SendLongPressActionFlow(store.data)
    val warnShortFirstMessage: Flow<Boolean> get() = WarnShortFirstMessageFlow(store.data)
    val zenHintShown: Flow<Boolean> get() = ZenHintShownFlow(store.data)
    val tourExplorePending: Flow<Boolean> get() = TourExplorePendingFlow(store.data)

    /** The stored API key ("" when none), loaded by [initSecure]. */
    val apiKey: StateFlow<String> = _apiKey

    /** Built-in presets followed by the user's stored ones. */
    val presets: StateFlow<List<PromptPreset>> = _presets

    /** True while an open chat has started; the AI settings then show that chat's values. */
    val midChatActive: StateFlow<Boolean> = _midChatActive

    /** The open chat's own internal-thoughts value; null when no chat overrides it. */
    val activeChatInternalThoughts: StateFlow<Boolean?> = _activeChatInternalThoughts

    /** The open chat's own reply length; null when no chat overrides it. */
    val activeChatReplyLength: StateFlow<String?> = _activeChatReplyLength

    /**
     * First init step, before [SecureStorage] is touched: caches the AMOLED flag for the first
     * frame and restores the stored debug server choice into [NokoConfig].
     */
    suspend fun initBasic() {
        // first() takes a single snapshot of the preferences instead of subscribing to changes.
        val prefs = store.data.first()
        // A missing key counts as false.
        amoledCache = prefs[AMOLED_MODE] ?: false
        // Release builds ignore the choice (NokoConfig.apiServerBase), so it is applied as stored.
        prefs[DBG_SERVER_CHOICE]?.let { name ->
            runCatching { DbgServerChoice.valueOf(name) }.getOrNull()?.let { NokoConfig.dbgServerChoice = it }
        }
        // With the flag set, the onboarding-complete preference is written again on every call to
        // initBasic.
        if (NokoConfig.flagAutoSkipOnboarding) setOnboardingComplete(true)
    }

    /**
     * Second init step: loads personas, the API key and presets from [SecureStorage] and repairs
     * a preset or model choice that is no longer valid. Runs once.
     */
    suspend fun initSecure() {
        // Concurrent callers wait on the mutex and then see the flag already set; if doInitSecure
        // throws, the flag stays false and a later call runs it again.
        initMutex.withLock {
            if (!secureInitDone) {
                doInitSecure()
                secureInitDone = true
            }
        }
    }

    private suspend fun doInitSecure() {
        // Any failure while reading or decoding personas produces an empty list rather than an
        // exception.
        _personasFlow.value = loadEncryptedPersonas()
        val key = SecureStorage.getString(KEY_API_KEY).orEmpty()
        // In a debug build a stored "" or "  " is replaced by NokoConfig.dbgApiKey; in other
        // builds the blank value is kept as it is.
        _apiKey.value = if (key.isBlank() && NokoConfig.isDebug) NokoConfig.dbgApiKey else key
        // Malformed JSON makes runCatching return null, and orEmpty turns that into an empty list,
        // so only the built-in presets remain.
        val stored = SecureStorage.getString(KEY_PRESETS_JSON)?.let { raw ->
            runCatching { nokoJson.decodeFromString(ListSerializer(PromptPreset.serializer()), raw) }.getOrNull()
        }.orEmpty()
        // For example, built-ins with ids a and b plus stored presets with ids a and c give [a, b,
        // c]: the built-in wins any id collision, and the stored order is kept after the
        // built-ins.
        _presets.value = builtInPresets() + stored.filter { p -> builtInPresets().none { it.id == p.id } }
        // The snapshot is taken after the merge, so the check below sees both built-in and stored
        // presets.
        val prefs = store.data.first()
        val presetId = prefs[SELECTED_PRESET_ID]
        // A null id is left alone; only an id that matches no preset in the merged list is reset.
        if (presetId != null && _presets.value.none { it.id == presetId }) {
            store.edit(SettingsManagerResetPresetIdBlock())
        }
        val modelId = prefs[SELECTED_MODEL_ID].orEmpty()
        // A blank id is always reset; without flagModelsUnlock, any id other than MODEL_ID_YUME is
        // reset too, while with the flag set any non-blank id is kept.
        if (modelId.isBlank() || (!NokoConfig.flagModelsUnlock && modelId != MODEL_ID_YUME)) {
            store.edit(SettingsManagerResetModelBlock())
        }
        // The hook runs last, after personas, the key and presets are in place.
        if (NokoConfig.isDebug) debugSeedHook?.invoke()
    }

    private suspend fun loadEncryptedPersonas(): List<PersonaEntry> {
        // When nothing is stored, the method returns an empty list without trying to unseal.
        val sealedB64 = SecureStorage.getString(KEY_PERSONAS_JSON) ?: return emptyList()
        return try {
            // The label passed to unseal has to match the one used by writeEncryptedPersonas.
            val plain = SecureStorage.unseal(SEAL_LABEL_PERSONAS, Base64.Default.decode(sealedB64))
            try {
                nokoJson.decodeFromString(ListSerializer(PersonaEntry.serializer()), plain.decodeToString())
            } finally {
                // The decrypted bytes are zeroed even when JSON decoding throws.
                plain.fill(0)
            }
        } catch (_: Throwable) {
            emptyList()
        }
    }

    internal suspend fun writeEncryptedPersonas(list: List<PersonaEntry>) {
        // The persona list is serialised to JSON and then encoded as UTF-8 bytes before sealing.
        val plain = nokoJson.encodeToString(ListSerializer(PersonaEntry.serializer()), list).encodeToByteArray()
        try {
            val sealed = SecureStorage.seal(SEAL_LABEL_PERSONAS, plain)
            // The sealed bytes are stored as Base64 text because putString takes a String.
            SecureStorage.putString(KEY_PERSONAS_JSON, Base64.Default.encode(sealed))
        } finally {
            // The plaintext is zeroed whether sealing and storing succeed or throw.
            plain.fill(0)
        }
    }

    /** The AMOLED flag synchronously, for the first frame. */
    fun isAmoled(): Boolean = amoledCache ?: runBlocking { store.data.first()[AMOLED_MODE] ?: false }

    suspend fun setAmoledMode(enabled: Boolean) {
        // The cache is set before the write so that isAmoled reflects the new value immediately,
        // even while the edit is still running.
        amoledCache = enabled
        store.edit(SettingsManagerSetAmoledModeBlock(enabled))
    }

    suspend fun setReduceMotion(enabled: Boolean) { store.edit(SettingsManagerSetReduceMotionBlock(enabled)) }
    suspend fun setHapticsEnabled(enabled: Boolean) { store.edit(SettingsManagerSetHapticsEnabledBlock(enabled)) }
    suspend fun setNokoPolkit(enabled: Boolean) { store.edit(SettingsManagerSetNokoPolkitBlock(enabled)) }
    suspend fun setNokoPolkitTrimEmojis(enabled: Boolean) {
        store.edit(SettingsManagerSetNokoPolkitTrimEmojisBlock(enabled))
    }
    suspend fun setNokoPolkitStructureActions(enabled: Boolean) {
        store.edit(SettingsManagerSetNokoPolkitStructureActionsBlock(enabled))
    }
    suspend fun setNokoPolkitStreamNotifications(enabled: Boolean) {
        store.edit(SettingsManagerSetNokoPolkitStreamNotificationsBlock(enabled))
    }
    suspend fun setBiometricAuth(enabled: Boolean) { store.edit(SettingsManagerSetBiometricAuthBlock(enabled)) }
    suspend fun setScreenSecurity(enabled: Boolean) { store.edit(SettingsManagerSetScreenSecurityBlock(enabled)) }
    suspend fun setIncognitoKeyboard(enabled: Boolean) {
        store.edit(SettingsManagerSetIncognitoKeyboardBlock(enabled))
    }
    suspend fun setClearClipboard(enabled: Boolean) { store.edit(SettingsManagerSetClearClipboardBlock(enabled)) }
    suspend fun setHideFromRecents(enabled: Boolean) { store.edit(SettingsManagerSetHideFromRecentsBlock(enabled)) }
    suspend fun setInternalThoughts(enabled: Boolean) { store.edit(SettingsManagerSetInternalThoughtsBlock(enabled)) }
    suspend fun setReplyLength(value: String) { store.edit(SettingsManagerSetReplyLengthBlock(value)) }
    suspend fun setRememberChatPersona(enabled: Boolean) {
        store.edit(SettingsManagerSetRememberChatPersonaBlock(enabled))
    }
    suspend fun setCharacterPolicyFormatName(enabled: Boolean) {
        store.edit(SettingsManagerSetCharacterPolicyFormatNameBlock(enabled))
    }
    suspend fun setCharacterPolicyHtmlStrip(enabled: Boolean) {
        store.edit(SettingsManagerSetCharacterPolicyHtmlStripBlock(enabled))
    }
    suspend fun setCharacterPickerSort(value: String) { store.edit(SettingsManagerSetCharacterPickerSortBlock(value)) }
    suspend fun setAccountUsername(name: String) { store.edit(SettingsManagerSetAccountUsernameBlock(name)) }
    suspend fun setAppVersionManifestJson(value: String) {
        store.edit(SettingsManagerSetAppVersionManifestJsonBlock(value))
    }
    /**
     * Called with no argument, it marks onboarding as done.
     */
    suspend fun setOnboardingComplete(value: Boolean = true) {
        store.edit(SettingsManagerSetOnboardingCompleteBlock(value))
    }
    suspend fun setSelectedPersonaId(id: String?) { store.edit(SettingsManagerSetSelectedPersonaIdBlock(id)) }
    suspend fun setSelectedCharacterId(id: String?) { store.edit(SettingsManagerSetSelectedCharacterIdBlock(id)) }

    /**
     * The context length and reserve arguments are optional and default to null.
     */
    suspend fun setSelectedModel(
        modelId: String,
        modelName: String,
        contextLength: Int? = null,
        reserveInputMicrosPerMtok: Long? = null,
    ) {
        store.edit(SettingsManagerSetSelectedModelBlock(modelId, modelName, contextLength, reserveInputMicrosPerMtok))
    }

    /**
     * Keeps the selected preset when it supports [modelId], else selects the first preset that
     * does; leaves it when none does.
     */
    suspend fun alignPresetToModel(modelId: String) {
        // The current preset id is read through the same PresetIdFlow that backs selectedPresetId.
        val current = PresetIdFlow(store.data).first()
        if (isModelSupportedByPreset(modelId, current)) return
        // The search follows the order of _presets, so built-ins are tried before stored presets;
        // for example, if only the second built-in supports the model, that one is chosen.
        val next = _presets.value.firstOrNull { isModelSupportedByPreset(modelId, it.id) } ?: return
        store.edit { it[SELECTED_PRESET_ID] = next.id }
    }

    /** Stores the debug server choice and applies it to [NokoConfig] at once. */
    suspend fun setDbgServerChoice(choice: DbgServerChoice) {
        // The value is persisted first; if the edit throws, NokoConfig keeps its previous choice.
        store.edit(SettingsManagerSetDbgServerChoiceBlock(choice))
        NokoConfig.dbgServerChoice = choice
    }

    suspend fun setUpdateDismissedVersion(version: String) { store.edit { it[UPDATE_DISMISSED_VERSION] = version } }
    suspend fun setSendLongPressAction(action: SendLongPressAction) {
        // The enum is stored by name so the flow can map it back.
        store.edit { it[SEND_LONG_PRESS_ACTION] = action.name }
    }
    suspend fun setShowAvatars(enabled: Boolean) { store.edit { it[SHOW_AVATARS] = enabled } }
    suspend fun setShowNames(enabled: Boolean) { store.edit { it[SHOW_NAMES] = enabled } }
    suspend fun setShowFormatChips(enabled: Boolean) { store.edit { it[SHOW_FORMAT_CHIPS] = enabled } }
    suspend fun setWarnShortFirstMessage(value: Boolean) { store.edit { it[WARN_SHORT_FIRST_MESSAGE] = value } }
    suspend fun setZenHintShown(value: Boolean = true) { store.edit { it[ZEN_HINT_SHOWN] = value } }

    /** Arms both guided tours (fresh sign-up). */
    suspend fun setToursPending() {
        // Both flags are written in a single edit, so a reader never sees only one of them set.
        store.edit {
            it[TOUR_EXPLORE_PENDING] = true
            it[TOUR_CHAT_PENDING] = true
        }
    }

    suspend fun clearAllToursPending() { store.edit(SettingsManagerClearAllToursPendingBlock()) }
    suspend fun clearTourChatPending() { store.edit(SettingsManagerClearTourChatPendingBlock()) }
    suspend fun clearTourExplorePending() { store.edit(SettingsManagerClearTourExplorePendingBlock()) }

    /**
     * Returns null when no manifest has been saved yet.
     */
    suspend fun appVersionManifestJson(): String? = store.data.first()[APP_VERSION_MANIFEST]

    /**
     * Each call reads a single value from a fresh flow.
     */
    suspend fun isCharacterHtmlStripEnabled(): Boolean = HtmlStripFlow(store.data).first()
    suspend fun isCharacterFormatNameEnabled(): Boolean = FormatNameFlow(store.data).first()

    /**
     * Sets the per-chat values the AI settings show while a started chat is open; clear with
     * `active = false`.
     */
    fun setActiveChatOverrides(active: Boolean, internalThoughts: Boolean?, replyLength: String?) {
        // Passing active = false clears both overrides to null, whatever values are given.
        _midChatActive.value = active
        _activeChatInternalThoughts.value = if (active) internalThoughts else null
        _activeChatReplyLength.value = if (active) replyLength else null
    }

    /** Saves (adds or replaces by id) a persona or character. */
    suspend fun saveEntry(entry: PersonaEntry) {
        // Runs the save block on Dispatchers.Default, off the caller's dispatcher.
        withContext(Dispatchers.Default, SettingsManagerSaveEntryBlock(entry))
    }

    /** Deletes the persona or character with [id]. */
    suspend fun deleteEntry(id: String) {
        withContext(Dispatchers.Default, SettingsManagerDeleteEntryBlock(id))
    }

    /**
     * Searches only the list it is given and returns the first entry whose id matches, or null.
     */
    fun getEntry(entries: List<PersonaEntry>, id: String): PersonaEntry? = entries.firstOrNull { it.id == id }
}
