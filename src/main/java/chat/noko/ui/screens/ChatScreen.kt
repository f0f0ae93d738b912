/*
 * Runs one character chat: a message list mirrored to storage, a composer, and replies streamed
 * from the API. ChatScreen keeps the chat's state in remembered values and passes them, mostly as
 * State holders, to the plain functions below: startNewChat and restoreChat reset or load that
 * state, startStreaming fills an assistant slot and saves when its stream ends, and
 * saveCurrentChat writes the list and the per-chat values to recent chats. Per-chat preset,
 * persona, reply length and internal-thoughts values override the live settings while set, and
 * null means the live setting applies. Outside a stream, a snapshot flow saves every change to the
 * list; during a stream, saving waits for the stream's own save.
 */
package chat.noko.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import chat.noko.core.ChatStorage
import chat.noko.core.PromptBuilder
import chat.noko.core.SendLongPressAction
import chat.noko.core.SettingsManager
import chat.noko.core.api.ApiClient
import chat.noko.core.api.ApiContext
import chat.noko.core.api.ApiException
import chat.noko.core.api.humanizeException
import chat.noko.core.auth.AuthManager
import chat.noko.model.ChatMessage
import chat.noko.model.ChatSessionMeta
import chat.noko.model.MODIFIER_ID_INTERNAL_THOUGHTS
import chat.noko.model.MODIFIER_ID_REPLY_LENGTH
import chat.noko.model.PRESET_ID_DEFAULT
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import chat.noko.model.PromptPreset
import chat.noko.model.REPLY_LENGTH_AUTO
import chat.noko.model.api.ChatRequest
import chat.noko.model.api.WireCharacter
import chat.noko.model.api.WireModifiers
import chat.noko.model.api.WirePersona
import chat.noko.model.clampChoiceModifier
import chat.noko.model.clampToggleModifier
import chat.noko.model.defaultPromptPreset
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.common_session_expired
import chat.noko.shared.resources.tour_done
import chat.noko.shared.resources.tour_next
import chat.noko.shared.resources.tour_skip
import chat.noko.ui.ChatAction
import chat.noko.ui.components.GuideTourOverlay
import chat.noko.ui.components.MessageBubble
import chat.noko.ui.components.PersonaPickerSheet
import chat.noko.ui.components.TourAnchors
import chat.noko.ui.components.TourStep
import chat.noko.ui.components.tourAnchor
import chat.noko.ui.platform.NokoHaptics
import chat.noko.ui.platform.StreamNotifier
import chat.noko.ui.platform.incognitoKeyboardOptions
import chat.noko.ui.platform.rememberNokoHaptics
import chat.noko.ui.platform.rememberNotificationPermission
import chat.noko.ui.platform.rememberStreamNotifier
import chat.noko.ui.util.MIN_VIABLE_REMAINING_MICROS
import chat.noko.ui.util.rememberQuotaResetCountdown
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/** Roleplay marks the format chips wrap around the selection. */
private val rpFormats = listOf(
    RpFormat("Action", "*", "*"),
    RpFormat("Speech", "\"", "\""),
    RpFormat("Thought", "_", "_"),
)

/**
 * The chat with one character: message list, composer, streaming replies and the chat's menus.
 * [action] is a pending open/new request from another tab, cleared through [onActionConsumed].
 */
@Composable
internal fun ChatScreen(
    action: ChatAction?,
    onActionConsumed: () -> Unit,
    zenMode: Boolean,
    onToggleZenMode: () -> Unit,
    visible: Boolean = true,
    onOpenSettings: (SettingsDeepLink) -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    val haptics = rememberNokoHaptics()
    val streamNotifier = rememberStreamNotifier()
    val notifPerm = rememberNotificationPermission()
    val listState = rememberLazyListState()
    // Holds the open chat oldest first; the same list object is shared with the streams and the
    // save functions, which change it in place.
    val messages = remember { mutableStateListOf<ChatMessage>() }
    // The id under which the chat is stored; it is null until saveCurrentChat first stores the
    // chat and is then reused, so later saves update the same entry.
    val currentChatId = remember { mutableStateOf<String?>(null) }
    // True from the start of a stream until its finally block; while true it pauses the save flow
    // and blocks send.
    val isGenerating = remember { mutableStateOf(false) }
    // The running stream job, cancelled by Stop, by starting a new chat and by opening a recent
    // chat.
    val streamJob = remember { mutableStateOf<Job?>(null) }
    // A one-line error or guard message shown above the composer; it is cleared when the next
    // stream starts.
    val preflightHint = remember { mutableStateOf<String?>(null) }
    // Set when a reply fails with HTTP 402; while true the quota card stands in for the composer,
    // whatever the cached usage says.
    val cap402Latched = remember { mutableStateOf(false) }
    // saveCurrentChat never stores a chat while this flag is set.
    val isSecretChat = remember { mutableStateOf(false) }
    val chatPersonaId = remember { mutableStateOf<String?>(null) }
    // chatPresetId, chatReplyLength and chatInternalThoughts hold the chat's own values; null
    // falls back to the matching live setting.
    val chatPresetId = remember { mutableStateOf<String?>(null) }
    val chatReplyLength = remember { mutableStateOf<String?>(null) }
    val chatInternalThoughts = remember { mutableStateOf<Boolean?>(null) }
    // Makes the short-first-message warning appear at most once per chat; startNewChat resets it.
    val shortFirstWarnShownInChat = remember { mutableStateOf(false) }
    // send ignores taps before this epoch-millisecond time; of the code here, only the long-press
    // handler receives it.
    val sendBlockUntilMs = remember { mutableStateOf(0L) }
    // Index into messages of the message being edited; a non-null value opens the edit dialog,
    // whose field is editingText.
    val editingMessageIdx = remember { mutableStateOf<Int?>(null) }
    val editingText = remember { mutableStateOf<String?>(null) }
    // The character of the open chat; the selected character until a chat sets one.
    val chatCharacterId = remember { mutableStateOf<String?>(null) }
    // Last list written to storage (or loaded from it), so only real changes are saved.
    val savedSnapshot = remember { mutableStateOf<List<ChatMessage>>(emptyList()) }
    // A TextFieldValue rather than a String, because the format chips need the current selection.
    var input by remember { mutableStateOf(TextFieldValue("")) }
    var pickerMode by remember { mutableStateOf<PickerMode?>(null) }
    var menuOpen by remember { mutableStateOf(false) }
    var chatSettingsOpen by remember { mutableStateOf(false) }
    var aiSettingsOpen by remember { mutableStateOf(false) }
    var shortWarnOpen by remember { mutableStateOf(false) }

    // Settings flows are read as Compose state; where an argument is given, it is the value used
    // until the flow first emits.
    val modelId = SettingsManager.selectedModelId.collectAsState("")
    val apiKey = SettingsManager.apiKey.collectAsState()
    val rememberChatPersona = SettingsManager.rememberChatPersona.collectAsState(true)
    val selectedPersonaId = SettingsManager.selectedPersonaId.collectAsState(null)
    val selectedCharacterId = SettingsManager.selectedCharacterId.collectAsState(null)
    val allEntries = SettingsManager.allEntries.collectAsState(emptyList())
    val livePresetId = SettingsManager.selectedPresetId.collectAsState(PRESET_ID_DEFAULT)
    val liveInternalThoughts = SettingsManager.internalThoughts.collectAsState(false)
    val liveReplyLength = SettingsManager.replyLength.collectAsState(REPLY_LENGTH_AUTO)
    val streamNotifications = SettingsManager.nokoPolkitStreamNotifications.collectAsState(false)
    val showAvatars = SettingsManager.showAvatars.collectAsState(true)
    val showNames = SettingsManager.showNames.collectAsState(true)
    val showFormatChips = SettingsManager.showFormatChips.collectAsState(true)
    val reduceMotion = SettingsManager.reduceMotion.collectAsState(false)
    val sendLongPressAction = SettingsManager.sendLongPressAction.collectAsState(SendLongPressAction.ZEN)
    val warnShortFirstMessage by SettingsManager.warnShortFirstMessage.collectAsState(true)
    val zenHintShown by SettingsManager.zenHintShown.collectAsState(true)
    val tourChatPending by SettingsManager.tourChatPending.collectAsState(false)
    val nokoPolkitTrimEmojis by SettingsManager.nokoPolkitTrimEmojis.collectAsState(true)
    val nokoPolkitStructureActions by SettingsManager.nokoPolkitStructureActions.collectAsState(true)
    val presets by SettingsManager.presets.collectAsState()
    val usage by AuthManager.usage.collectAsState()

    // The chat's own character takes precedence over the app's selected one; an id that matches an
    // entry of another type gives null.
    val activeCharacter = allEntries.value.find {
        it.id == (chatCharacterId.value ?: selectedCharacterId.value) && it.type == PersonaType.CHARACTER
    }
    // Unlike the character lookup, the persona lookup does not check the entry type.
    val activePersona = allEntries.value.find { it.id == (chatPersonaId.value ?: selectedPersonaId.value) }
    // A preset id no longer in the list falls back to defaultPromptPreset().
    val activePreset: PromptPreset = presets.find { it.id == (chatPresetId.value ?: livePresetId.value) } ?: defaultPromptPreset()
    // The character's required and blocked modifiers win over the chat's and the app's choice.
    val required = activeCharacter?.requiredModifiers.orEmpty()
    val blocked = activeCharacter?.blockedModifiers.orEmpty()
    // Takes the chat's value, else the live one, and clamps it against the character's lists with
    // REPLY_LENGTH_AUTO as the fallback choice.
    val replyLength = clampChoiceModifier(
        MODIFIER_ID_REPLY_LENGTH, chatReplyLength.value ?: liveReplyLength.value, REPLY_LENGTH_AUTO, required, blocked,
    )
    val internalThoughts = clampToggleModifier(
        MODIFIER_ID_INTERNAL_THOUGHTS, chatInternalThoughts.value ?: liveInternalThoughts.value, required, blocked,
    )
    // Micros left today are the limit minus the amount used plus credit, or null while usage is
    // unknown. Example: a limit of 1,000,000, 900,000 used and 50,000 credit leave 150,000.
    val remaining = usage?.let { it.cost_limit_micros - it.cost_used_micros + it.credit_micros }
    // Unknown usage never blocks on its own; a latched 402 blocks even when the computed amount
    // looks sufficient.
    val quotaExceeded = cap402Latched.value || (remaining != null && remaining < MIN_VIABLE_REMAINING_MICROS)
    val turnTooBigHint = "This message is too long for what is left of today's quota."
    val sessionExpiredMsg = stringResource(Res.string.common_session_expired)
    val swipeRetryHint = "Swipe the reply to try again."
    val aiFallbackName = "AI"
    val commonYouFallback = "You"
    // Each template receives the character's name through %s; startStreaming picks one at random.
    val notificationTitleTemplates = listOf("%s replied", "New message from %s")

    // Opens or starts the chat another tab asked for.
    LaunchedEffect(action) {
        when (val a = action) {
            is ChatAction.NewChat -> {
                // The app's selected character changes only when the action names one; without an
                // id, the chat starts with the current character.
                if (a.characterId != null) scope.launch(block = ChatScreenSelectNewChatCharacter(a))
                // An id with no matching entry also falls back to the active character.
                val entry = allEntries.value.find { it.id == a.characterId } ?: activeCharacter
                // Set before startNewChat, so the chat is tied to this character even before the
                // first send.
                chatCharacterId.value = entry?.id
                startNewChat(
                    entry, messages, streamJob, currentChatId, livePresetId, chatPresetId,
                    liveInternalThoughts, chatInternalThoughts, liveReplyLength, chatReplyLength, chatPersonaId,
                    shortFirstWarnShownInChat, isSecretChat, activePersona,
                    secret = a.isSecret,
                )
                // Marks the fresh list (empty, or just the greeting) as already stored, so the
                // save flow does not treat it as a change.
                savedSnapshot.value = messages.toList()
            }
            is ChatAction.OpenRecent -> {
                // The old stream is cancelled before its list is refilled; when it ends, it checks
                // its reply id before writing anything.
                streamJob.value?.cancel()
                // A chat that cannot be loaded opens empty.
                val loaded = ChatStorage.loadChat(a.meta.id).orEmpty()
                messages.clear()
                messages.addAll(loaded)
                // The snapshot is set to the loaded list, so opening a chat does not save it again
                // straight away.
                savedSnapshot.value = loaded
                restoreChat(a.meta, currentChatId, isSecretChat, chatCharacterId, chatPersonaId, chatPresetId, chatInternalThoughts, chatReplyLength)
            }
            // With no action, the effect ends here and onActionConsumed is not called.
            null -> return@LaunchedEffect
        }
        // The action is consumed only after the chat has been set up, so the request from the
        // other tab is cleared once it has been handled.
        onActionConsumed()
    }
    // Saves every change made outside a stream (edit, delete, rewind); streams save when they end.
    LaunchedEffect(Unit) {
        // snapshotFlow emits a copy whenever the list contents change. Changes during a stream are
        // skipped, and a list equal to the last saved one is not saved again.
        snapshotFlow { messages.toList() }.collect { list ->
            if (!isGenerating.value && list != savedSnapshot.value) {
                savedSnapshot.value = list
                saveCurrentChat(
                    allEntries.value.find { it.id == chatCharacterId.value },
                    messages, commonYouFallback, internalThoughts, replyLength, scope,
                    isSecretChat, rememberChatPersona, chatPersonaId, selectedPersonaId, allEntries, chatPresetId,
                    livePresetId, chatInternalThoughts, liveInternalThoughts, chatReplyLength, liveReplyLength, currentChatId,
                )
            }
        }
    }
    // Tells the AI settings a started chat is open and which per-chat values it holds.
    val chatStarted = messages.any { it.role == ChatMessage.Role.USER }
    // Reruns whenever the started flag or either per-chat override changes, so the AI settings
    // always see the current pair.
    LaunchedEffect(chatStarted, chatInternalThoughts.value, chatReplyLength.value) {
        SettingsManager.setActiveChatOverrides(chatStarted, chatInternalThoughts.value, chatReplyLength.value)
    }
    // Usage for the quota footer and the pre-send check, read as the Usage screen reads it
    // (cached, failures ignored) whenever the chat comes into view.
    LaunchedEffect(visible) {
        // Refetches each time the chat becomes visible; any failure is swallowed by runCatching.
        if (visible) runCatching { AuthManager.fetchUsage() }
    }
    // The zen hint shows once; it is stored as shown after the first zen session starts.
    LaunchedEffect(zenMode) {
        // If zen mode ends within the 4 seconds, the effect is cancelled before the hint is stored
        // as shown, so the hint appears again the next time.
        if (zenMode && !zenHintShown) {
            kotlinx.coroutines.delay(4000)
            SettingsManager.setZenHintShown(true)
        }
    }

    // Streams a reply: a new one, or more of the last one when continuing with the preset's nudge.
    val streamReply: (Int?, String?) -> Unit = { replaceIndex, continueNudge ->
        startStreaming(
            msgs = messages, activeCharacter = activeCharacter, scope = scope, modelId = modelId, apiKey = apiKey,
            isGenerating = isGenerating, activePreset = activePreset, activePersona = activePersona,
            nokoPolkitTrimEmojis = nokoPolkitTrimEmojis, nokoPolkitStructureActions = nokoPolkitStructureActions,
            haptics = haptics, turnTooBigHint = turnTooBigHint, sessionExpiredMsg = sessionExpiredMsg,
            swipeRetryHint = swipeRetryHint, isVisible = visible, aiFallbackName = aiFallbackName,
            notificationTitleTemplates = notificationTitleTemplates, streamNotifier = streamNotifier,
            replyLength = replyLength, internalThoughts = internalThoughts, preflightHintDelegate = preflightHint,
            cap402LatchedDelegate = cap402Latched, streamJobDelegate = streamJob, commonYouFallback = commonYouFallback,
            isSecretChatDelegate = isSecretChat, rememberChatPersonaDelegate = rememberChatPersona,
            chatPersonaIdDelegate = chatPersonaId, selectedPersonaIdDelegate = selectedPersonaId,
            allEntriesDelegate = allEntries, chatPresetIdDelegate = chatPresetId, livePresetIdDelegate = livePresetId,
            chatInternalThoughtsDelegate = chatInternalThoughts, liveInternalThoughtsDelegate = liveInternalThoughts,
            chatReplyLengthDelegate = chatReplyLength, liveReplyLengthDelegate = liveReplyLength,
            currentChatIdDelegate = currentChatId, streamNotificationsDelegate = streamNotifications,
            replaceIndex = replaceIndex, continueNudge = continueNudge,
        )
    }
    // Send does nothing while the time block is active, when over quota, with blank text, during a
    // stream, or without a character.
    val send: () -> Unit = send@{
        val text = input.text.trim()
        val now = System.currentTimeMillis()
        if (now < sendBlockUntilMs.value || quotaExceeded || text.isBlank() || isGenerating.value || activeCharacter == null) return@send
        // The warning fires once per chat, before the first user message, for trimmed text under
        // 12 characters. Example: "hi there" (8 characters) opens the dialog and returns; because
        // the flag is now set, either dialog button can call send again and the message goes
        // through.
        if (warnShortFirstMessage && messages.none { it.role == ChatMessage.Role.USER } &&
            !shortFirstWarnShownInChat.value && text.length < 12
        ) {
            shortFirstWarnShownInChat.value = true
            shortWarnOpen = true
            return@send
        }
        // The first send ties the chat to the current character, so a later change of the app's
        // selection does not move this chat.
        if (chatCharacterId.value == null) chatCharacterId.value = activeCharacter.id
        // The user message is added before the stream starts, so the history that startStreaming
        // builds from the list includes it.
        messages.add(ChatMessage(UUID.randomUUID().toString(), ChatMessage.Role.USER, text, createdAt = now))
        input = TextFieldValue("")
        haptics.tap()
        streamReply(null, null)
    }
    // Starts a new chat with the current character and persona; the snapshot update keeps the
    // fresh list from being treated as a change.
    val newChat: (Boolean) -> Unit = { secret ->
        startNewChat(
            activeCharacter, messages, streamJob, currentChatId, livePresetId, chatPresetId,
            liveInternalThoughts, chatInternalThoughts, liveReplyLength, chatReplyLength, chatPersonaId,
            shortFirstWarnShownInChat, isSecretChat, activePersona,
            secret = secret,
        )
        savedSnapshot.value = messages.toList()
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            // Zen mode hides the top bar and the format chips, while the message list and composer
            // stay.
            if (!zenMode) {
                // Top bar: character and persona chips, overflow menu.
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    AssistChip(
                        onClick = { pickerMode = PickerMode.CHARACTER },
                        label = { Text(activeCharacter?.name ?: "Pick a character") },
                        leadingIcon = { Icon(Icons.Filled.SmartToy, contentDescription = null) },
                        modifier = Modifier.tourAnchor(TourAnchors.CHAT_CHARACTER),
                    )
                    AssistChip(
                        onClick = { pickerMode = PickerMode.PERSONA },
                        label = { Text(activePersona?.name ?: commonYouFallback) },
                        leadingIcon = { Icon(Icons.Filled.Person, contentDescription = null) },
                        modifier = Modifier.tourAnchor(TourAnchors.CHAT_PERSONA),
                    )
                    // A secret chat is only labelled here; what keeps it out of storage is the
                    // check in saveCurrentChat.
                    if (isSecretChat.value) Text("Secret chat", style = MaterialTheme.typography.labelMedium)
                    Spacer(Modifier.weight(1f))
                    Box {
                        IconButton(
                            onClick = { menuOpen = true },
                            modifier = Modifier.tourAnchor(TourAnchors.CHAT_MENU),
                            content = ChatScreenSlots.moreIcon,
                        )
                        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                            DropdownMenuItem(
                                text = ChatScreenSlots.newChatText,
                                onClick = { menuOpen = false; newChat(false) },
                                leadingIcon = ChatScreenSlots.newChatIcon,
                            )
                            // Continue is offered only when the newest message is an assistant
                            // reply that is not the greeting, and no stream or quota block is
                            // active; it streams into that same index with the preset's nudge.
                            val last = messages.lastOrNull()
                            DropdownMenuItem(
                                text = { Text("Continue reply") },
                                onClick = { menuOpen = false; streamReply(messages.lastIndex, activePreset.continueNudge) },
                                enabled = last != null && last.role == ChatMessage.Role.ASSISTANT && !last.isGreeting &&
                                    !isGenerating.value && !quotaExceeded,
                            )
                            DropdownMenuItem(
                                text = ChatScreenSlots.chatInfoText,
                                onClick = { menuOpen = false; chatSettingsOpen = true },
                                leadingIcon = ChatScreenSlots.chatInfoIcon,
                            )
                            DropdownMenuItem(
                                text = ChatScreenSlots.aiSettingsText,
                                onClick = { menuOpen = false; aiSettingsOpen = true },
                                leadingIcon = ChatScreenSlots.aiSettingsIcon,
                            )
                        }
                    }
                }
            }

            Box(Modifier.weight(1f).fillMaxWidth()) {
                // Shown only when there is neither a character nor any message; an open chat whose
                // character was removed still shows its messages.
                if (activeCharacter == null && messages.isEmpty()) {
                    Text(
                        "Pick a character to start a chat.",
                        Modifier.align(Alignment.Center).padding(24.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Newest message is item 0 of the reversed list.
                val list = messages.toList().asReversed()
                // One bubble per message. The class is called directly: through the function
                // interface its composable invoke has no bridge on the JVM.
                val itemBody = ChatScreenMessageItem(
                    list, messages.lastOrNull(), activePersona, activeCharacter, quotaExceeded, modelId, apiKey,
                    scope, activePreset, replyLength, internalThoughts, haptics, nokoPolkitTrimEmojis,
                    nokoPolkitStructureActions, turnTooBigHint, sessionExpiredMsg, swipeRetryHint, commonYouFallback,
                    rememberChatPersona, selectedPersonaId, allEntries, livePresetId, liveInternalThoughts,
                    liveReplyLength, visible, streamNotifications, aiFallbackName, notificationTitleTemplates,
                    streamNotifier, isGenerating, showAvatars, showNames, reduceMotion, messages, preflightHint,
                    cap402Latched, streamJob, isSecretChat, chatPersonaId, chatPresetId, chatInternalThoughts,
                    chatReplyLength, currentChatId, editingMessageIdx, editingText,
                )
                // The list given to items is a reversed copy, so index 0 is the newest message,
                // which reverseLayout draws at the bottom.
                LazyColumn(
                    state = listState,
                    reverseLayout = true,
                    modifier = Modifier.fillMaxSize().testTag("chat_messages"),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.Bottom),
                ) {
                    // Keys come from message ids, so a row keeps its state when newer messages are
                    // added below it; the item count and both lambdas read the same reversed copy.
                    items(
                        list.size,
                        key = ChatScreenItemKey({ (it as ChatMessage).id }, list),
                        contentType = ChatScreenItemContentType(ChatScreenNullContentType, list),
                    ) { index -> itemBody.invoke(this, index) }
                }
                // With reverseLayout, a first visible index above 0 means the newest message has
                // scrolled out of view.
                if (listState.firstVisibleItemIndex > 0) {
                    SmallFloatingActionButton(
                        onClick = { scope.launch(block = ChatScreenScrollToNewest(listState, reduceMotion)) },
                        modifier = Modifier.align(Alignment.BottomEnd).padding(12.dp),
                        content = ChatScreenSlots.jumpToLatestIcon,
                    )
                }
            }

            // The hint set by a failed or guarded stream stays visible until the next stream
            // starts.
            preflightHint.value?.let {
                Text(it, Modifier.padding(horizontal = 16.dp, vertical = 4.dp), color = MaterialTheme.colorScheme.error)
            }
            // usage is a delegated property, so it is copied into a local for the null check to
            // smart-cast.
            val u = usage
            // The footer needs known usage with a positive limit and no quota block. Example:
            // 850,000 used of 1,000,000 is 0.85 and shows "Running low"; 920,000 is 0.92 and shows
            // "Almost out"; below 0.8 nothing is shown.
            if (!quotaExceeded && u != null && u.cost_limit_micros > 0) {
                val used = u.cost_used_micros.toDouble() / u.cost_limit_micros
                val footer = when {
                    used >= 0.9 -> "Almost out of today's messages."
                    used >= 0.8 -> "Running low on today's messages."
                    else -> null
                }
                if (footer != null) {
                    Text(footer, Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.labelMedium)
                }
            }
            // Over quota, a card with the reset countdown and a billing link replaces both the
            // chips and the composer, so nothing can be typed.
            if (quotaExceeded) {
                Card(Modifier.fillMaxWidth().padding(12.dp)) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("You've reached today's limit.", style = MaterialTheme.typography.titleMedium)
                        Text("${rememberQuotaResetCountdown()}.")
                        Button(
                            onClick = { onOpenSettings(SettingsDeepLink.BILLING_AND_USAGE) },
                            content = ChatScreenSlots.quotaExceededCta,
                        )
                    }
                }
            } else {
                if (showFormatChips.value && !zenMode) {
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        items(rpFormats.size) { i ->
                            val f = rpFormats[i]
                            // Each chip rewrites the input, wrapping the current selection in the
                            // format's marks.
                            SuggestionChip(onClick = { input = wrapSelection(input, f) }, label = { Text(f.label) })
                        }
                    }
                }
                Row(
                    Modifier.fillMaxWidth().padding(8.dp).tourAnchor(TourAnchors.CHAT_INPUT),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    OutlinedTextField(
                        value = input,
                        onValueChange = { input = it },
                        modifier = Modifier.weight(1f).testTag("chat_input"),
                        placeholder = { Text("Message") },
                        keyboardOptions = incognitoKeyboardOptions(),
                        maxLines = 6,
                    )
                    // During a stream, Stop replaces Send; cancelling the job keeps whatever text
                    // has already arrived.
                    if (isGenerating.value) {
                        IconButton(onClick = { streamJob.value?.cancel() }) {
                            Icon(Icons.Filled.Stop, contentDescription = "Stop")
                        }
                    } else {
                        // Long-press is attached only when there is a character. The pointerInput
                        // keys restart the gesture handler whenever the quota flag, the chosen
                        // action, the character or the persona change, so the handler works with
                        // their current values.
                        val longPress = if (activeCharacter != null) {
                            Modifier.pointerInput(
                                quotaExceeded, sendLongPressAction, activeCharacter, activePersona,
                                block = ChatScreenSendLongPressHandler(
                                    quotaExceeded, haptics, onToggleZenMode, sendLongPressAction, activeCharacter,
                                    messages, streamJob, currentChatId, livePresetId, chatPresetId, liveInternalThoughts,
                                    chatInternalThoughts, liveReplyLength, chatReplyLength, chatPersonaId,
                                    shortFirstWarnShownInChat, isSecretChat, activePersona, sendBlockUntilMs,
                                ),
                            )
                        } else Modifier
                        // A plain tap always goes through send, with all of its guards.
                        IconButton(onClick = send, modifier = longPress) {
                            Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send")
                        }
                    }
                }
            }
        }

        // The zen hint slides in at the top only in zen mode, and only until it has been stored as
        // shown.
        AnimatedVisibility(
            visible = zenMode && !zenHintShown,
            modifier = Modifier.align(Alignment.TopCenter),
            content = ChatScreenSlots.zenHint,
        )
    }

    // A picker sheet for characters or personas, filtered by entry type; only the character list
    // can be sorted.
    pickerMode?.let { mode ->
        val isCharacter = mode == PickerMode.CHARACTER
        PersonaPickerSheet(
            title = if (isCharacter) "Character" else "Persona",
            entries = allEntries.value.filter { it.type == if (isCharacter) PersonaType.CHARACTER else PersonaType.PERSONA },
            selectedId = if (isCharacter) activeCharacter?.id else activePersona?.id,
            onSelect = { e ->
                scope.launch(block = if (isCharacter) ChatScreenSelectCharacter(e) else ChatScreenSelectPersona(e))
                if (isCharacter) {
                    // A different character starts a new chat with it.
                    if (e.id != activeCharacter?.id) {
                        // Picking a different character starts a fresh, non-secret chat with it;
                        // picking the current one only closes the sheet.
                        chatCharacterId.value = e.id
                        startNewChat(
                            e, messages, streamJob, currentChatId, livePresetId, chatPresetId,
                            liveInternalThoughts, chatInternalThoughts, liveReplyLength, chatReplyLength, chatPersonaId,
                            shortFirstWarnShownInChat, isSecretChat, activePersona,
                            secret = false,
                        )
                        savedSnapshot.value = messages.toList()
                    }
                } else {
                    // A persona pick sets this chat's persona; it is stored with the chat only
                    // when per-chat personas are remembered.
                    chatPersonaId.value = e.id
                }
                pickerMode = null
            },
            onDismiss = { pickerMode = null },
            sortable = isCharacter,
        )
    }

    // Save checks that the index is still inside the list before writing, since the list may have
    // changed while the dialog was open; the save flow then stores the edit.
    editingMessageIdx.value?.let { idx ->
        AlertDialog(
            onDismissRequest = { editingMessageIdx.value = null },
            title = ChatScreenSlots.editTitle,
            text = {
                OutlinedTextField(
                    value = editingText.value.orEmpty(),
                    onValueChange = { editingText.value = it },
                    modifier = Modifier.fillMaxWidth().testTag("edit_field"),
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    if (idx in messages.indices) messages[idx] = messages[idx].copy(content = editingText.value.orEmpty())
                    editingMessageIdx.value = null
                }) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { editingMessageIdx.value = null }) { Text("Cancel") } },
        )
    }

    // Both buttons close the dialog and call send again; because the warned flag is already set,
    // the second call sends the same text.
    if (shortWarnOpen) {
        AlertDialog(
            onDismissRequest = { shortWarnOpen = false },
            title = { Text("A short first message") },
            text = { Text("A longer opening message gives the character more to work with.") },
            confirmButton = { TextButton(onClick = { shortWarnOpen = false; send() }) { Text("Send anyway") } },
            dismissButton = {
                TextButton(onClick = {
                    shortWarnOpen = false
                    scope.launch(block = ChatScreenStopShortFirstWarning())
                    send()
                }) { Text("Don't warn again") }
            },
        )
    }

    // Each switch reflects its settings flow, so after a tap the new position shows only once the
    // saved value comes back through the flow.
    if (chatSettingsOpen) {
        ModalBottomSheet(onDismissRequest = { chatSettingsOpen = false }) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 8.dp)) {
                Text("Chat settings", style = MaterialTheme.typography.titleLarge)
                // The haptic matches the new value: toggleOn when switching on, toggleOff when
                // switching off.
                ToggleRow("Show avatars", showAvatars.value) { v ->
                    if (v) haptics.toggleOn() else haptics.toggleOff()
                    scope.launch(block = ChatScreenSaveShowAvatars(v))
                }
                ToggleRow("Show names", showNames.value) { v ->
                    if (v) haptics.toggleOn() else haptics.toggleOff()
                    scope.launch(block = ChatScreenSaveShowNames(v))
                }
                ToggleRow("Format chips", showFormatChips.value) { v ->
                    if (v) haptics.toggleOn() else haptics.toggleOff()
                    scope.launch(block = ChatScreenSaveShowFormatChips(v))
                }
                // The notification toggle gives no haptic here; its save block receives both the
                // permission handle and haptics.
                ToggleRow("Notify when a reply finishes", streamNotifications.value) { v ->
                    scope.launch(block = ChatScreenSaveStreamNotifications(v, notifPerm, haptics))
                }
                ToggleRow("Warn about a short first message", warnShortFirstMessage) { v ->
                    scope.launch(block = ChatScreenSaveWarnShortFirstMessage(v))
                }
                ToggleRow("Remember the persona per chat", rememberChatPersona.value) { v ->
                    scope.launch(block = ChatScreenSaveRememberChatPersona(v))
                }
                Text("Long-press on send", Modifier.padding(top = 12.dp), style = MaterialTheme.typography.titleSmall)
                // One radio row per SendLongPressAction entry; tapping a row saves that entry, and
                // the radio follows the stored value.
                SendLongPressAction.entries.forEach { option ->
                    Row(
                        Modifier.fillMaxWidth().selectable(
                            selected = sendLongPressAction.value == option,
                            onClick = { scope.launch(block = ChatScreenSaveSendLongPressAction(option)) },
                        ).padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = sendLongPressAction.value == option, onClick = null)
                        // The label comes from the enum name, with underscores turned into spaces
                        // and only the first letter capitalised; for example, ZEN becomes "Zen".
                        Text(option.name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }, Modifier.padding(start = 8.dp))
                    }
                }
            }
        }
    }

    if (aiSettingsOpen) {
        ModalBottomSheet(onDismissRequest = { aiSettingsOpen = false }, content = ChatScreenSlots.aiSettingsSheet)
    }

    // The chat tour shows only while the tab is visible, and onFinish passes its completed flag to
    // the step that clears the tour flags.
    if (tourChatPending && visible) {
        GuideTourOverlay(
            steps = listOf(
                TourStep(TourAnchors.CHAT_CHARACTER, "Your character", "Tap to switch who you are chatting with."),
                TourStep(TourAnchors.CHAT_PERSONA, "Your persona", "Choose who you are in this chat."),
                TourStep(TourAnchors.CHAT_INPUT, "Say something", "Type here and send; long-press send for more."),
                TourStep(TourAnchors.CHAT_MENU, "More", "New chat, chat settings and AI settings live here."),
            ),
            nextLabel = stringResource(Res.string.tour_next),
            doneLabel = stringResource(Res.string.tour_done),
            skipLabel = stringResource(Res.string.tour_skip),
            onFinish = { completed -> scope.launch(block = ChatScreenClearTourFlags(completed)) },
        )
    }
}

/** A labelled switch of the chat settings sheet. */
@Composable
private fun ToggleRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // Only the switch changes the value; the label and the rest of the row are not clickable.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/** Wraps the selection (or puts the marks at the cursor) in the format's prefix and suffix. */
private fun wrapSelection(value: TextFieldValue, format: RpFormat): TextFieldValue {
    // min and max make a right-to-left selection behave like a left-to-right one. Example: "hello"
    // with 1..3 selected and the Action marks gives "h*el*lo" with the cursor at 4, after "el" and
    // before the closing mark; an empty selection at 2 gives "he**llo" with the cursor between the
    // marks.
    val start = value.selection.min
    val end = value.selection.max
    val text = value.text.substring(0, start) + format.prefix + value.text.substring(start, end) + format.suffix +
        value.text.substring(end)
    return TextFieldValue(text, TextRange(end + format.prefix.length))
}

/** Puts the per-chat values stored with a recent chat back in place. */
private fun restoreChat(
    meta: ChatSessionMeta,
    currentChatId: MutableState<String?>,
    isSecretChat: MutableState<Boolean>,
    chatCharacterId: MutableState<String?>,
    chatPersonaId: MutableState<String?>,
    chatPresetId: MutableState<String?>,
    chatInternalThoughts: MutableState<Boolean?>,
    chatReplyLength: MutableState<String?>,
) {
    // Stored chats are never secret, because saveCurrentChat skips secret ones, so a reopened chat
    // always has the flag off.
    currentChatId.value = meta.id
    isSecretChat.value = false
    chatCharacterId.value = meta.characterId
    chatPersonaId.value = meta.personaId
    chatPresetId.value = meta.presetId
    chatInternalThoughts.value = meta.internalThoughts
    chatReplyLength.value = meta.replyLength
}

/**
 * Streams a reply into [msgs]: a new assistant message, or the slot [replaceIndex] when
 * regenerating (or, with [continueNudge], appended to the reply there). Stopping (or a guard block) keeps what arrived; errors become a hint; the chat is
 * saved when the stream ends.
 */
internal fun startStreaming(
    msgs: SnapshotStateList<ChatMessage>,
    activeCharacter: PersonaEntry?,
    scope: CoroutineScope,
    modelId: State<String?>,
    apiKey: State<String?>,
    isGenerating: MutableState<Boolean>,
    activePreset: PromptPreset,
    activePersona: PersonaEntry?,
    nokoPolkitTrimEmojis: Boolean,
    nokoPolkitStructureActions: Boolean,
    haptics: NokoHaptics,
    turnTooBigHint: String?,
    sessionExpiredMsg: String?,
    swipeRetryHint: String?,
    isVisible: Boolean,
    aiFallbackName: String?,
    notificationTitleTemplates: List<String>,
    streamNotifier: StreamNotifier?,
    replyLength: String,
    internalThoughts: Boolean,
    preflightHintDelegate: MutableState<String?>,
    cap402LatchedDelegate: MutableState<Boolean>,
    streamJobDelegate: MutableState<Job?>,
    commonYouFallback: String?,
    isSecretChatDelegate: MutableState<Boolean>,
    rememberChatPersonaDelegate: State<Boolean?>,
    chatPersonaIdDelegate: MutableState<String?>,
    selectedPersonaIdDelegate: State<String?>,
    allEntriesDelegate: State<List<PersonaEntry?>?>,
    chatPresetIdDelegate: MutableState<String?>,
    livePresetIdDelegate: State<String?>,
    chatInternalThoughtsDelegate: MutableState<Boolean?>,
    liveInternalThoughtsDelegate: State<Boolean?>,
    chatReplyLengthDelegate: MutableState<String?>,
    liveReplyLengthDelegate: State<String?>,
    currentChatIdDelegate: MutableState<String?>,
    streamNotificationsDelegate: State<Boolean?>,
    replaceIndex: Int? = null,
    continueNudge: String? = null,
) {
    // Without a character, no placeholder is added and no request is made.
    if (activeCharacter == null) return
    // Clears the previous hint so that only this stream's outcome is shown.
    preflightHintDelegate.value = null
    // A new reply appends an empty assistant placeholder and streams into it; a given index
    // streams into that existing message instead.
    val assistantIdx = replaceIndex ?: run {
        msgs.add(ChatMessage(UUID.randomUUID().toString(), ChatMessage.Role.ASSISTANT, "", createdAt = System.currentTimeMillis()))
        msgs.lastIndex
    }
    // Set before the launch, so send and the save flow are blocked at once, before the coroutine
    // has started.
    isGenerating.value = true
    // A new chat may replace the list while this stream ends; then nothing here writes to it.
    val replyId = msgs[assistantIdx].id
    // Reasoning and internal thoughts are gathered apart from the reply text and stored as
    // separate fields at the end.
    val reasoningBuffer = StringBuilder()
    val internalThoughtsBuffer = StringBuilder()
    // Continuing appends to the reply already there.
    val contentBuffer = StringBuilder(if (continueNudge != null) msgs[assistantIdx].content + " " else "")
    // Shared with the collector and read back when the final message is written.
    val reasoningDurationMs = AtomicReference<Long?>(null)
    // The job is stored so that Stop, a new chat or opening a recent chat can cancel it.
    streamJobDelegate.value = scope.launch {
        // A placeholder nothing was written into is taken back out (or the regeneration undone).
        fun dropEmptyReply() {
            // Nothing changes if the slot now holds another message, for example after the list
            // was replaced.
            if (msgs.getOrNull(assistantIdx)?.id != replyId) return
            val m = msgs[assistantIdx]
            // A reply that has content or reasoning is kept as it is.
            if (m.content.isNotEmpty() || !m.reasoning.isNullOrEmpty()) return
            // A new placeholder is removed, while a regenerated message steps back to the swipe
            // before the empty one.
            if (replaceIndex == null) msgs.removeAt(assistantIdx) else msgs[assistantIdx] = m.swipeTo(m.activeIndex - 1)
        }
        try {
            // Credentials are resolved for every stream and set on the client before the request
            // is made.
            val ctx = ApiContext.resolveFresh(apiKey.value.orEmpty())
            ApiClient.configure(ctx.bearer, ctx.baseUrl)
            // Continuing sends the reply itself as the last history item, together with the nudge;
            // otherwise history stops just before the slot. Example: with assistantIdx 5,
            // continuing sends messages 0 to 5, while a new reply or a regeneration sends 0 to 4.
            val history = if (continueNudge != null) {
                PromptBuilder.buildMessages(msgs.subList(0, assistantIdx + 1).toList(), continueNudge)
            } else {
                PromptBuilder.buildMessages(msgs.subList(0, assistantIdx).toList())
            }
            // Uses the same remaining formula as the screen; unknown usage skips the check.
            val remaining = AuthManager.usage.value?.let { it.cost_limit_micros - it.cost_used_micros + it.credit_micros }
            // The selected model's input reserve per million tokens is part of the turn estimate.
            val reserve = SettingsManager.selectedModelReserveInputMicrosPerMtok.first()
            // When the estimated turn costs more than what is left, the hint is shown, the empty
            // slot is removed and the coroutine returns; the finally block still clears the flags
            // and saves.
            if (remaining != null && PromptBuilder.estimateTurnMicros(history, activePersona, activeCharacter, reserve) > remaining) {
                preflightHintDelegate.value = turnTooBigHint
                dropEmptyReply()
                return@launch
            }
            // persona is null when none is active, and a missing example dialogue is sent as empty
            // text.
            val request = ChatRequest(
                model = modelId.value.orEmpty(),
                messages = history,
                stream = true,
                presetId = activePreset.id,
                persona = activePersona?.let { WirePersona(it.name, it.description) },
                character = WireCharacter(
                    activeCharacter.name, activeCharacter.description, activeCharacter.personality,
                    activeCharacter.scenario, activeCharacter.exampleDialogue.orEmpty(),
                ),
                modifiers = WireModifiers(internalThoughts, replyLength),
                characterId = activeCharacter.id,
            )
            // Fresh counters and the buffers created above are passed to the collector; the
            // buffers are read back once collection has finished.
            ApiClient.streamChat(request).collect(
                ChatScreenStreamCollector(
                    AtomicReference(null), reasoningBuffer, AtomicLong(0), msgs, assistantIdx, internalThoughtsBuffer,
                    reasoningDurationMs, contentBuffer, AtomicInteger(0), AtomicInteger(0), activePersona, haptics,
                    AtomicInteger(0),
                ),
            )
            // The collector redraws at most every 32 ms, so the tail is written here.
            val content = contentBuffer.toString().let { if (nokoPolkitTrimEmojis) trimEmojis(it) else it }
            // The final write uses the emoji-trimmed text when that option is on; empty reasoning
            // and empty internal thoughts are stored as null.
            msgs[assistantIdx] = msgs[assistantIdx].copy(
                content = content,
                reasoning = reasoningBuffer.toString().takeIf { it.isNotEmpty() },
                reasoningDurationMs = reasoningDurationMs.get(),
                internalThoughts = internalThoughtsBuffer.toString().takeIf { it.isNotEmpty() },
            )
            haptics.confirm()
            // A notification goes out only when notifications are on and the screen was not
            // visible at stream start, since isVisible is the value captured when the stream
            // began; the body is the first 120 characters of the reply.
            if (!isVisible && streamNotificationsDelegate.value == true) {
                val name = activeCharacter.name.ifBlank { aiFallbackName.orEmpty() }
                // Example: with a blank character name and the "%s replied" template, the title
                // becomes "AI replied"; with no templates at all, the title is just the name.
                val title = notificationTitleTemplates.randomOrNull()?.format(name) ?: name
                streamNotifier?.show(currentChatIdDelegate.value.orEmpty(), title, content.take(120))
            }
            // The reply's usage event dropped the cached usage: read it again, failures ignored.
            runCatching { AuthManager.fetchUsage() }
        } catch (e: CancellationException) {
            // Stopped by the user, or blocked by the guard: what arrived stays.
            if (msgs.getOrNull(assistantIdx)?.id == replyId && !msgs[assistantIdx].blocked && contentBuffer.isNotEmpty()) {
                // Partial text is written only if the slot still holds this reply, the reply was
                // not blocked and something has arrived; emoji trimming is not applied on this
                // path.
                msgs[assistantIdx] = msgs[assistantIdx].copy(content = contentBuffer.toString())
            }
            // After that, a slot that is still empty is removed or swiped back.
            dropEmptyReply()
        } catch (e: Exception) {
            val text = when {
                // A 402 also latches the quota block for the whole screen.
                e is ApiException && e.httpStatus == 402 -> {
                    cap402LatchedDelegate.value = true
                    humanizeException(e)
                }
                // A 401 shows the session-expired text when one is given, and otherwise the
                // humanized error.
                e is ApiException && e.httpStatus == 401 -> sessionExpiredMsg ?: humanizeException(e)
                else -> humanizeException(e)
            }
            // For a regeneration, the retry hint is appended, as in "<error text> Swipe the reply
            // to try again."
            preflightHintDelegate.value = if (replaceIndex != null && swipeRetryHint != null) "$text $swipeRetryHint" else text
            dropEmptyReply()
            haptics.reject()
        } finally {
            // Runs on success, cancellation, the guard's return and errors alike: the flags are
            // cleared, and the chat is saved with the values captured when the stream started.
            isGenerating.value = false
            streamJobDelegate.value = null
            saveCurrentChat(
                activeCharacter, msgs, commonYouFallback, internalThoughts, replyLength, scope,
                isSecretChatDelegate, rememberChatPersonaDelegate, chatPersonaIdDelegate,
                selectedPersonaIdDelegate, allEntriesDelegate, chatPresetIdDelegate, livePresetIdDelegate,
                chatInternalThoughtsDelegate, liveInternalThoughtsDelegate, chatReplyLengthDelegate,
                liveReplyLengthDelegate, currentChatIdDelegate,
            )
        }
    }
}

/** Drops emoji and pictograph characters, keeping the rest of the text as it was. */
private fun trimEmojis(text: String): String =
    text.replace(Regex("[\\x{1F000}-\\x{1FAFF}\\x{2600}-\\x{27BF}\\x{FE0F}\\x{200D}]"), "").replace(Regex(" {2,}"), " ")

/**
 * Stores the open chat and its per-chat values in the recent chats. Secret chats, chats with no
 * character and chats the user has not written in yet are not stored.
 */
internal fun saveCurrentChat(
    activeCharacter: PersonaEntry?,
    messages: SnapshotStateList<ChatMessage>,
    commonYouFallback: String?,
    internalThoughts: Boolean,
    replyLength: String,
    scope: CoroutineScope,
    isSecretChat: MutableState<Boolean>,
    rememberChatPersona: State<Boolean?>,
    chatPersonaId: MutableState<String?>,
    selectedPersonaId: State<String?>,
    allEntries: State<List<PersonaEntry?>?>,
    chatPresetId: MutableState<String?>,
    livePresetId: State<String?>,
    chatInternalThoughts: MutableState<Boolean?>,
    liveInternalThoughts: State<Boolean?>,
    chatReplyLength: MutableState<String?>,
    liveReplyLength: State<String?>,
    currentChatId: MutableState<String?>,
) {
    // Nothing is stored for a secret chat, a chat without a character, or a chat before its first
    // user message.
    if (isSecretChat.value || activeCharacter == null || messages.none { it.role == ChatMessage.Role.USER }) return
    // The first save creates the id and writes it back, so later saves overwrite the same stored
    // chat.
    val id = currentChatId.value ?: UUID.randomUUID().toString().also { currentChatId.value = it }
    val now = System.currentTimeMillis()
    // An existing entry keeps its original createdAt, while updatedAt is set to now on every save.
    val existing = ChatStorage.recentChats.value.firstOrNull { it.id == id }
    // The persona is stored only when per-chat personas are remembered (null otherwise). Preset,
    // internal thoughts and reply length each take the chat's value first, then the live setting,
    // then the value passed in.
    val meta = ChatSessionMeta(
        id = id,
        characterId = activeCharacter.id,
        updatedAt = now,
        messageCount = messages.size,
        characterName = activeCharacter.name,
        characterAvatarFileName = activeCharacter.avatarFileName,
        preview = messages.last().content.take(200),
        createdAt = existing?.createdAt ?: now,
        personaId = if (rememberChatPersona.value == true) chatPersonaId.value ?: selectedPersonaId.value else null,
        presetId = chatPresetId.value ?: livePresetId.value,
        internalThoughts = chatInternalThoughts.value ?: liveInternalThoughts.value ?: internalThoughts,
        replyLength = chatReplyLength.value ?: liveReplyLength.value ?: replyLength,
    )
    // The list is copied before the launch, so the stored messages are the ones present at call
    // time even if the list changes before the write.
    val snapshot = messages.toList()
    scope.launch { ChatStorage.saveChat(snapshot, id, meta) }
}

/**
 * Clears the chat and starts a new one with [activeCharacter], taking the live preset as the
 * chat's own; the character's greeting (with its alternates as swipes) opens it.
 */
internal fun startNewChat(
    activeCharacter: PersonaEntry?,
    messages: SnapshotStateList<ChatMessage>,
    streamJob: MutableState<Job?>,
    currentChatId: MutableState<String?>,
    livePresetId: State<String?>,
    chatPresetId: MutableState<String?>,
    liveInternalThoughts: State<Boolean?>,
    chatInternalThoughts: MutableState<Boolean?>,
    liveReplyLength: State<String?>,
    chatReplyLength: MutableState<String?>,
    chatPersonaId: MutableState<String?>,
    shortFirstWarnShownInChat: MutableState<Boolean>,
    isSecretChat: MutableState<Boolean>,
    activePersona: PersonaEntry?,
    secret: Boolean,
) {
    // Cancels any running stream first; when it ends, it finds its reply id gone and leaves the
    // new list alone.
    streamJob.value?.cancel()
    messages.clear()
    // A null id makes the next save create a new stored chat.
    currentChatId.value = null
    // The preset is fixed for the chat right away, unlike the modifiers that follow.
    chatPresetId.value = livePresetId.value
    // Until the first message the live modifiers (which the AI settings change until then) apply;
    // the first save fixes them as the chat's own.
    chatInternalThoughts.value = null
    chatReplyLength.value = null
    // The new chat starts with the persona that is active at this moment.
    chatPersonaId.value = activePersona?.id
    shortFirstWarnShownInChat.value = false
    // Secrecy is set before the greeting check, so a chat without a greeting still gets the flag.
    isSecretChat.value = secret
    // No character, or a blank greeting, leaves the chat empty.
    val greeting = activeCharacter?.greetingMessage?.takeIf { it.isNotBlank() } ?: return
    // Blank alternates are dropped. When alternates remain, the swipes list the greeting first, so
    // a greeting plus two alternates gives three swipes; with none, swipes stay empty.
    val alternates = activeCharacter.alternateGreetings.filter { it.isNotBlank() }
    messages.add(
        ChatMessage(
            UUID.randomUUID().toString(),
            ChatMessage.Role.ASSISTANT,
            greeting,
            isGreeting = true,
            swipes = if (alternates.isEmpty()) emptyList() else listOf(greeting) + alternates,
            createdAt = System.currentTimeMillis(),
        ),
    )
}
