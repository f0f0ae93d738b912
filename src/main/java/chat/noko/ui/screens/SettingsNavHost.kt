package chat.noko.ui.screens

import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.unit.dp
import chat.noko.core.SettingsManager
import chat.noko.model.PersonaType
import chat.noko.ui.components.NokoLoadingBox
import chat.noko.ui.screens.explore.ExploreDetailScreen
import chat.noko.ui.util.motionFadeIn
import chat.noko.ui.util.motionFadeOut

/**
 * The Settings flow keeps a manual back stack: each screen is a
 * [SettingsRoute]. Narrow layouts animate between routes with
 * [androidx.compose.animation.AnimatedContent] (slide + scale going
 * deeper, reversed going back); wide layouts show a list/detail pair.
 * Deep links pre-seed the stack while Back still returns to Settings
 * root.
 */
@Composable
fun SettingsNavHost(
    deepLink: SettingsDeepLink? = null,
    onDeepLinkConsumed: () -> Unit = {},
    onOpenExplore: () -> Unit = {},
) {
    // Survives rotation and process death via settingsStackSaver.
    val stack = rememberSaveable(saver = settingsStackSaver) {
        // Starts at the Settings root; the stack must never become empty.
        mutableStateListOf<SettingsRoute>(SettingsRoute.Settings)
    }

    // Staged import file for the CharacterImport route; not persisted
    // across process death.
    var pendingImportBytes by remember { mutableStateOf<ByteArray?>(null) }

    // Deep links reset the stack then push the target, so back-stack
    // depth stays 2 (Settings → leaf) no matter how many times the
    // user takes the same shortcut.
    LaunchedEffect(deepLink) {
        when (deepLink) {
            SettingsDeepLink.CHARACTERS -> {
                // The loop trims everything above root and leaves the root entry alone; the same
                // trim is repeated in each branch below.
                while (stack.size > 1) stack.removeAt(stack.lastIndex)
                stack.add(SettingsRoute.Personas(PersonaType.CHARACTER))
                onDeepLinkConsumed()
            }
            SettingsDeepLink.PERSONAS -> {
                while (stack.size > 1) stack.removeAt(stack.lastIndex)
                stack.add(SettingsRoute.Personas(PersonaType.PERSONA))
                onDeepLinkConsumed()
            }
            SettingsDeepLink.BILLING_AND_USAGE -> {
                while (stack.size > 1) stack.removeAt(stack.lastIndex)
                stack.add(SettingsRoute.UsageLimits)
                onDeepLinkConsumed()
            }
            // The file is already in hand — stage it and open the import
            // screen directly.
            is SettingsDeepLink.CHARACTER_IMPORT -> {
                while (stack.size > 1) stack.removeAt(stack.lastIndex)
                // Staged before the push so the CharacterImport route finds the bytes on its first
                // composition.
                pendingImportBytes = deepLink.bytes
                stack.add(SettingsRoute.CharacterImport)
                onDeepLinkConsumed()
            }
            // A null link leaves the stack untouched. Because the effect is keyed on deepLink, the
            // same link value does not fire twice.
            null -> Unit
        }
    }

    // Only intercept Back while we're nested one level or deeper. When
    // the stack is at root the back gesture is left to the caller.
    BackHandler(enabled = stack.size > 1) {
        // pop itself also refuses to drop root, so this guard and that check agree.
        stack.pop()
    }

    // Maps a root settings entry key to its route; the stack is reset
    // to root before the route is pushed.
    val navigateFromRoot: (String) -> Unit = { key ->
        val target: SettingsRoute? = when (key) {
            "personas/CHARACTER" -> SettingsRoute.Personas(PersonaType.CHARACTER)
            "personas/PERSONA" -> SettingsRoute.Personas(PersonaType.PERSONA)
            "models" -> SettingsRoute.Models
            "noko_polkit" -> SettingsRoute.Polkit
            "noko_labs" -> SettingsRoute.NokoLabs
            "treatments" -> SettingsRoute.Treatments
            "usage_limits" -> SettingsRoute.UsageLimits
            "account" -> SettingsRoute.Account
            else -> null
        }
        target?.let {
            // Root entries always replace whatever detail is open, so the wide layout's list pane
            // opens one detail at a time at depth 2.
            while (stack.size > 1) stack.removeAt(stack.lastIndex)
            push(stack, it)
        }
    }

    val renderRoute: @Composable (SettingsRoute) -> Unit = { current ->
        when (current) {
            SettingsRoute.Settings -> SettingsScreen(
                onNavigate = navigateFromRoot,
            )
            is SettingsRoute.Personas -> PersonaListScreen(
                type = current.type,
                onBack = remember(stack) { SettingsNavHostPersonasBack(stack) },
                onEdit = { id -> push(stack, SettingsRoute.PersonaEdit(current.type, id)) },
                onCreate = { push(stack, SettingsRoute.PersonaEdit(current.type, null)) },
                // Characters tab only: the picked file is staged here
                // before routing to the import screen.
                onImportFile = if (current.type == PersonaType.CHARACTER) {
                    { bytes ->
                        pendingImportBytes = bytes
                        // pushed on top of the Personas route, so Back from import returns to the
                        // Characters list.
                        push(stack, SettingsRoute.CharacterImport)
                    }
                } else null,
            )
            is SettingsRoute.PersonaEdit -> PersonaEditScreen(
                type = current.type,
                editId = current.id,
                onBack = remember(stack) { SettingsNavHostPersonaEditBack(stack) },
            )
            SettingsRoute.Models -> ModelListScreen(
                onBack = remember(stack) { SettingsNavHostModelsBack(stack) },
            )
            SettingsRoute.Polkit -> NokoPolkitScreen(
                onBack = remember(stack) { SettingsNavHostPolkitBack(stack) },
            )
            SettingsRoute.NokoLabs -> NokoLabsScreen(
                onBack = remember(stack) { SettingsNavHostNokoLabsBack(stack) },
            )
            SettingsRoute.Treatments -> TreatmentsScreen(
                onBack = remember(stack) { SettingsNavHostTreatmentsBack(stack) },
                onOpenExplore = onOpenExplore,
            )
            SettingsRoute.UsageLimits -> UsageLimitsScreen(
                onBack = remember(stack) { SettingsNavHostUsageLimitsBack(stack) },
            )
            SettingsRoute.Account -> AccountScreen(
                onBack = remember(stack) { SettingsNavHostAccountBack(stack) },
                onMyCharacters = { push(stack, SettingsRoute.MyCharacters) },
                onSecurity = { push(stack, SettingsRoute.Security) },
                onUsage = { push(stack, SettingsRoute.UsageLimits) },
            )
            SettingsRoute.Security -> SecurityScreen(
                onBack = remember(stack) { SettingsNavHostSecurityBack(stack) },
                onApproveNewDevice = { push(stack, SettingsRoute.DeviceLink) },
            )
            SettingsRoute.DeviceLink -> DeviceLinkApproveScreen(
                onBack = remember(stack) { SettingsNavHostDeviceLinkBack(stack) },
            )
            SettingsRoute.MyCharacters -> MyCharactersScreen(
                onBack = remember(stack) { SettingsNavHostMyCharactersBack(stack) },
                onOpenCharacter = { id -> push(stack, SettingsRoute.ExploreDetail(id)) },
            )
            // The Explore detail page, rendered as a settings route.
            is SettingsRoute.ExploreDetail -> ExploreDetailScreen(
                id = current.id,
                onBack = remember(stack) { SettingsNavHostExploreDetailBack(stack) },
            )
            SettingsRoute.CharacterImport -> {
                // The picked file was staged before navigation; if
                // process death wiped it, bounce back to the tab.
                val bytes = pendingImportBytes
                if (bytes != null) {
                    CharacterImportScreen(
                        bytes = bytes,
                        onBack = {
                            pendingImportBytes = null
                            stack.pop()
                        },
                    )
                } else {
                    // Popping inside a LaunchedEffect keeps the stack mutation out of composition;
                    // keying on Unit runs it once per entry into this branch, and the loading box
                    // covers the frame before the pop lands.
                    LaunchedEffect(Unit, block = SettingsNavHostPopToRoot(stack))
                    NokoLoadingBox()
                }
            }
        }
    }

    // Widths of 840dp and up render a two-pane layout. Both layouts are
    // views of the same route stack, so destinations and Back behavior
    // are shared.
    androidx.compose.foundation.layout.BoxWithConstraints(
        Modifier.fillMaxSize(),
    ) {
        // A single threshold decides the layout; crossing it keeps the same stack, only its
        // presentation changes.
        if (maxWidth >= 840.dp) {
            val reduceMotion by SettingsManager.reduceMotion.collectAsState(false)
            // The detail pane follows the top of the stack, not index 1, so nested routes replace
            // their parent in the pane.
            val hasDetail = stack.size > 1
            // The last shown detail is kept so the detail pane still has
            // content while it animates out.
            var lastDetail by androidx.compose.runtime.remember {
                androidx.compose.runtime.mutableStateOf<SettingsRoute?>(null)
            }
            // Only entries above root count as detail; at depth 1 the right pane has nothing to
            // show.
            val detail = if (hasDetail) stack.last() else null
            // lastDetail is only ever set, never cleared, so when the stack returns to root the
            // fading pane keeps drawing the route that was last open instead of going blank.
            if (detail != null) lastDetail = detail
            val listWidth by androidx.compose.animation.core.animateDpAsState(
                targetValue = if (hasDetail) 360.dp else maxWidth,
                animationSpec = androidx.compose.animation.core
                    .tween(if (reduceMotion) 0 else 300),
            )
            // Left pane is the settings list; right pane takes the remaining width.
            androidx.compose.foundation.layout.Row(Modifier.fillMaxSize()) {
                androidx.compose.foundation.layout.Box(
                    Modifier
                        .width(listWidth)
                        .fillMaxHeight(),
                ) {
                    // Root is the settings list itself in wide layout —
                    // highlight the group containing the open detail.
                    SettingsScreen(
                        onNavigate = navigateFromRoot,
                        activeRoute = highlightKey(stack.getOrNull(1)),
                    )
                }
                androidx.compose.foundation.layout.Box(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                ) {
                    androidx.compose.animation.AnimatedVisibility(
                        visible = hasDetail,
                        enter = motionFadeIn(reduceMotion, durationMs = 250),
                        exit = motionFadeOut(reduceMotion, durationMs = 150),
                    ) {
                        androidx.compose.foundation.layout.Row(Modifier.fillMaxSize()) {
                            androidx.compose.material3.VerticalDivider(
                                color = androidx.compose.material3.MaterialTheme
                                    .colorScheme.outlineVariant
                                    .copy(alpha = 0.4f),
                            )
                            androidx.compose.foundation.layout.Box(
                                Modifier
                                    .weight(1f)
                                    .fillMaxHeight(),
                            ) {
                                (detail ?: lastDetail)
                                    ?.let { renderRoute(it) }
                            }
                        }
                    }
                }
            }
        } else {
            // Stack navigation: deeper routes slide in at an 8th of their
            // width with a scale-in and a fade, using the theme's motion
            // scheme. Going back reverses the slide direction.
            val motion = androidx.compose.material3.MaterialTheme.motionScheme
            val slideSpec = motion
                .defaultSpatialSpec<androidx.compose.ui.unit.IntOffset>()
            val scaleSpec = motion.defaultSpatialSpec<Float>()
            val fadeIn = motion.defaultEffectsSpec<Float>()
            val fadeOut = motion.fastEffectsSpec<Float>()
            // Stack depth from the previous change: an equal or deeper
            // stack animates forward, a shallower one backward.
            val lastDepth = androidx.compose.runtime.remember {
                androidx.compose.runtime.mutableIntStateOf(stack.size)
            }
            // Equal depth counts as forward, so a same-depth swap (such as navigateFromRoot
            // replacing one leaf with another, 2 → 2) slides in like a push rather than a pop.
            val forward = stack.size >= lastDepth.intValue
            // Updated after composition, so the frame that changes depth still compares
            // against the old value; lastDepth catches up only once the transition has been
            // chosen.
            LaunchedEffect(stack.size, block = SettingsNavHostRecordDepth(stack, lastDepth))
            androidx.compose.animation.AnimatedContent(
                targetState = stack.last(),
                transitionSpec = {
                    val dir = if (forward) 1 else -1
                    (androidx.compose.animation.slideInHorizontally(slideSpec) {
                        // Slide offset is an eighth of the content width: with 400px it enters
                        // from 50px right going forward, or 50px left going back.
                        dir * it / 8
                    } +
                        androidx.compose.animation.scaleIn(
                            scaleSpec,
                            initialScale = 0.92f,
                        ) +
                        androidx.compose.animation.fadeIn(
                            fadeIn,
                            initialAlpha = 0f,
                        )) togetherWith
                        (androidx.compose.animation.slideOutHorizontally(slideSpec) {
                            -dir * it / 8
                        } +
                            androidx.compose.animation.fadeOut(
                                fadeOut,
                                targetAlpha = 0f,
                            ))
                },
                label = "settings-nav",
            ) { current -> renderRoute(current) }
        }
    }
}

/** JSON used by the route stack saver; routes are told apart by the
 *  "kind" class discriminator. */
private val settingsRouteJson = kotlinx.serialization.json.Json {
    // Unknown JSON keys are skipped on restore instead of failing.
    ignoreUnknownKeys = true
    // The "kind" field names the route subclass in saved JSON; changing it makes stacks saved
    // earlier fail to decode.
    classDiscriminator = "kind"
}
private val settingsStackSaver: androidx.compose.runtime.saveable.Saver<
    SnapshotStateList<SettingsRoute>, String
> = androidx.compose.runtime.saveable.Saver(
    save = {
        settingsRouteJson.encodeToString(
            kotlinx.serialization.builtins.ListSerializer(
                SettingsRoute.serializer(),
            ),
            it.toList(),
        )
    },
    restore = {
        val routes = settingsRouteJson.decodeFromString(
            kotlinx.serialization.builtins.ListSerializer(
                SettingsRoute.serializer(),
            ),
            it,
        )
        mutableStateListOf<SettingsRoute>().apply {
            // A saved empty list restores as just the Settings root, so stack.last() in the narrow
            // layout and the size > 1 checks never meet an empty stack.
            if (routes.isEmpty()) add(SettingsRoute.Settings) else addAll(routes)
        }
    },
)

/** Group to highlight in the left pane of the wide settings layout,
 *  derived from the open detail route. */
private fun highlightKey(route: SettingsRoute?): String? = when (route) {
    null, SettingsRoute.Settings -> null
    is SettingsRoute.Personas -> "personas/${route.type.name}"
    is SettingsRoute.PersonaEdit -> "personas/${route.type.name}"
    SettingsRoute.Models -> "models"
    SettingsRoute.Polkit -> "noko_polkit"
    SettingsRoute.NokoLabs -> "noko_labs"
    SettingsRoute.Treatments -> "treatments"
    // Import is reached from the Characters tab, so it highlights that group.
    SettingsRoute.CharacterImport -> "personas/CHARACTER"
    else -> "account"
}

private fun push(stack: SnapshotStateList<SettingsRoute>, route: SettingsRoute) {
    stack.add(route)
}

/** Pops the top route; also used by the route Back closures. */
internal fun SnapshotStateList<SettingsRoute>.pop() {
    // Root is never popped: the stack always keeps at least one entry, which AnimatedContent's
    // targetState = stack.last() relies on.
    if (size > 1) removeAt(lastIndex)
}
