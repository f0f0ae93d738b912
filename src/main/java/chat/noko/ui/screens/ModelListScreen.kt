/*
 * Shows a selectable list of chat models: either a fixed curated set, or the full remote list
 * fetched through ApiClient when NokoConfig.flagModelsUnlock is set. ModelListScreen wraps
 * ModelListContent in a scaffold. ModelListContent keeps loading, error, search text and a retry
 * counter in Compose state, and a LaunchedEffect keyed on the API key and that counter fills the
 * model list. The list is filtered by the search text and each row is drawn with ModelCard. The
 * curated helpers read CURATED_MODELS for friendly names, tier labels and icons, and fetch errors
 * become text through modelListErrorMessage.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import chat.noko.core.SettingsManager
import chat.noko.core.api.ApiClient
import chat.noko.core.api.ApiContext
import chat.noko.core.api.humanizeException
import chat.noko.core.auth.AuthFailureKind
import chat.noko.core.auth.reactToAuthFailure
import chat.noko.core.platform.NokoConfig
import chat.noko.model.MODEL_ID_YUME
import chat.noko.model.api.ModelInfo
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.account_suspended_title
import chat.noko.shared.resources.common_session_expired
import chat.noko.shared.resources.common_selected
import chat.noko.shared.resources.model_list_ctx
import chat.noko.shared.resources.model_list_label_free
import chat.noko.shared.resources.model_list_no_api_key
import chat.noko.shared.resources.model_list_price
import chat.noko.shared.resources.model_list_search
import chat.noko.shared.resources.model_list_title
import chat.noko.ui.components.NokoErrorRetry
import chat.noko.ui.components.NokoLoadingBox
import chat.noko.ui.components.NokoScreenScaffold
import chat.noko.ui.components.NokoSearchField
import chat.noko.ui.platform.rememberNokoHaptics
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.getString
import org.jetbrains.compose.resources.stringResource

/**
 * Curated entries keyed by model id. linkedMapOf keeps insertion order, which fixes the order of
 * the locked list both offline and after gating; it currently holds one entry.
 */
private val CURATED_MODELS = linkedMapOf(
    MODEL_ID_YUME to CuratedModel("Yume", Res.string.model_list_label_free, Icons.Filled.Pets),
)

@Composable
fun ModelListScreen(onBack: () -> Unit) {
    // The same onBack callback is handed to the content as its selection callback.
    NokoScreenScaffold(title = stringResource(Res.string.model_list_title), onBack = onBack) { padding ->
        ModelListContent(onModelSelected = onBack, modifier = Modifier.padding(padding))
    }
}

@Composable
fun ModelListContent(onModelSelected: (() -> Unit)? = null, modifier: Modifier = Modifier) {
    val scope = rememberCoroutineScope()
    val haptics = rememberNokoHaptics()
    val apiKey by SettingsManager.apiKey.collectAsState("")
    // Kept as a State object rather than a delegated value and handed whole to the item renderer.
    val selectedModelIdState = SettingsManager.selectedModelId.collectAsState("")
    var models by remember {
        // In locked mode the list starts filled with the curated offline entries and loading
        // starts false, so no fetch or spinner appears. In unlocked mode it starts empty with
        // loading true until the effect finishes.
        mutableStateOf(if (NokoConfig.flagModelsUnlock) emptyList<ModelInfo>() else curatedOfflineModels())
    }
    var loading by remember { mutableStateOf(NokoConfig.flagModelsUnlock) }
    var error by remember { mutableStateOf<String?>(null) }
    var search by remember { mutableStateOf("") }
    // Retry counter: because it is an effect key, each increment from the retry button reruns the
    // fetch.
    var loadKey by remember { mutableIntStateOf(0) }
    // Resolved during composition because stringResource is composable and cannot be called inside
    // the effect.
    val noApiKeyMsg = stringResource(Res.string.model_list_no_api_key)

    // Reruns whenever the collected API key changes or loadKey is bumped, and a rerun cancels the
    // fetch still in flight.
    LaunchedEffect(apiKey, loadKey) {
        if (!NokoConfig.flagModelsUnlock) return@LaunchedEffect
        // A blank key short-circuits to an error only when dbgRequireApiKey is set; otherwise a
        // blank key still goes on to resolveFresh.
        if (apiKey.isBlank() && NokoConfig.dbgRequireApiKey) {
            error = noApiKeyMsg
            loading = false
            return@LaunchedEffect
        }
        loading = true
        error = null
        try {
            // Resolved on every run, and ApiClient is configured with it before getModels, so the
            // request uses the current bearer and base URL.
            val ctx = ApiContext.resolveFresh(apiKey)
            ApiClient.configure(ctx.bearer, ctx.baseUrl)
            // In unlocked mode the gate returns the remote list unchanged, and sorting gives a
            // stable order (by display name, ignoring case). In locked mode this effect has already returned, so the curated
            // order is never re-sorted.
            models = applyModelGate(ApiClient.getModels().data)
                .sortedWith(ModelListScreenDisplayNameOrder<ModelInfo>())
        } catch (c: CancellationException) {
            // Rethrown so a restarted or left effect stops here instead of showing a cancellation
            // as an error.
            throw c
        } catch (e: Exception) {
            // models keep their previous value, but the error branch below hides the list.
            error = modelListErrorMessage(e)
        }
        // Reached after success or a handled failure, not after cancellation.
        loading = false
    }

    // Recomputed only when models or search change. Matching is a case-insensitive substring test
    // on display name or id, so "yu" matches "Yume".
    val filtered = remember(models, search) {
        if (search.isBlank()) models else {
            val query = search.lowercase()
            models.filter { it.displayName.lowercase().contains(query) || it.id.lowercase().contains(query) }
        }
    }

    Column(modifier = modifier.fillMaxSize()) {
        if (NokoConfig.flagModelsUnlock) {
            NokoSearchField(
                search,
                { search = it },
                stringResource(Res.string.model_list_search),
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            )
        } else {
            Spacer(Modifier.size(8.dp))
        }

        // Loading takes precedence over an error, and an error over the list.
        if (loading) {
            NokoLoadingBox()
        } else {
            val err = error
            if (err != null) {
                NokoErrorRetry(err, { loadKey++ }, Modifier.fillMaxSize())
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    items(
                        filtered.size,
                        key = ModelListScreenItemKey({ (it as ModelInfo).id }, filtered),
                        contentType = ModelListScreenItemContentType(
                            ModelListScreenNullContentType, filtered,
                        ),
                    ) { i ->
                        ModelListScreenModelItem(
                            filtered, haptics, scope, onModelSelected, selectedModelIdState,
                        ).invoke(this, i)
                    }
                }
            }
        }
    }
}

/**
 * The selected card gets the secondaryContainer color and a trailing check icon. Locked mode shows
 * a curated icon and tier label. Unlocked mode shows the id, the context length in thousands and
 * the prompt price per million tokens.
 */
@Composable
fun ModelCard(model: ModelInfo, isSelected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Card(
        modifier = modifier.fillMaxWidth().clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = if (isSelected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceContainer),
    ) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            if (!NokoConfig.flagModelsUnlock) {
                curatedIcon(model.id)?.let { ico ->
                    Icon(ico, null, Modifier.size(28.dp), tint = MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.size(12.dp))
                }
            }
            Column(Modifier.weight(1f)) {
                Text(model.displayName, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (NokoConfig.flagModelsUnlock) {
                    Text(model.id, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Divided by 1000 and truncated, so 128000 shows as 128 and 8192 as 8.
                        model.contextLength?.let { ctx ->
                            Text(
                                stringResource(Res.string.model_list_ctx, (ctx / 1000).toInt()),
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // The prompt price is a per-token string, and unparsable values are
                        // skipped. For example, "0.000002" times 1,000,000 gives 2.0 per million.
                        model.pricing?.let { p ->
                            p.prompt?.toDoubleOrNull()?.let { price ->
                                val perM = price * 1_000_000
                                Text(
                                    stringResource(Res.string.model_list_price, formatPrice(perM)),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                } else {
                    Text(
                        stringResource(curatedTierLabel(model.id)),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            if (isSelected) Icon(Icons.Filled.Check, stringResource(Res.string.common_selected), tint = MaterialTheme.colorScheme.primary)
        }
    }
}

/**
 * Exactly zero yields the literal "Free", values under 0.01 yield "<0.01", and anything else is
 * cut to two decimals.
 */
private fun formatPrice(perMillionTokens: Double): String = when {
    perMillionTokens == 0.0 -> "Free"
    perMillionTokens < 0.01 -> "<0.01"
    else -> {
        // toInt truncates rather than rounds: 2.567 gives 256 cents and then "2.56", while 3.0
        // gives "3.0".
        val cents = (perMillionTokens * 100).toInt()
        (cents / 100.0).toString()
    }
}

// Keeps only the curated models present in the remote list, renamed to their friendly names.
private fun applyModelGate(remote: List<ModelInfo>): List<ModelInfo> {
    // Unlocked mode passes the remote list through untouched.
    if (NokoConfig.flagModelsUnlock) {
        return remote
    }
    // With duplicate remote ids the last entry wins. Curated ids absent from the remote list are
    // dropped, and the result follows CURATED_MODELS order.
    val byId = remote.associateBy { it.id }
    return CURATED_MODELS.mapNotNull { (id, curated) ->
        byId[id]?.copy(displayName = curated.friendlyName)
    }
}

/**
 * Offline entries carry only the id and friendly name; every other ModelInfo field keeps its
 * default.
 */
private fun curatedOfflineModels(): List<ModelInfo> =
    CURATED_MODELS.entries.map { (id, c) ->
        ModelInfo(id = id, displayName = c.friendlyName)
    }

/**
 * Unknown ids fall back to the free label.
 */
fun curatedTierLabel(id: String): StringResource {
    return CURATED_MODELS[id]?.tierLabelRes ?: Res.string.model_list_label_free
}

/**
 * Returns null for ids outside the curated map, so ModelCard then draws neither icon nor spacer.
 */
fun curatedIcon(id: String): ImageVector? =
    CURATED_MODELS[id]?.icon

/**
 * Falls back to the raw id as display name when the id is not curated.
 */
fun curatedOfflineModelInfo(id: String): ModelInfo =
    ModelInfo(
        id = id,
        displayName = CURATED_MODELS[id]?.friendlyName ?: id,
    )

/**
 * Suspending because getString is suspend. reactToAuthFailure runs on every error and decides the
 * branch: suspension and expired-session cases get fixed strings, and all others use
 * humanizeException.
 */
private suspend fun modelListErrorMessage(e: Exception): String =
    when (reactToAuthFailure(e)) {
        AuthFailureKind.Suspended -> getString(Res.string.account_suspended_title)
        AuthFailureKind.SessionExpired -> getString(Res.string.common_session_expired)
        AuthFailureKind.None -> humanizeException(e)
    }
