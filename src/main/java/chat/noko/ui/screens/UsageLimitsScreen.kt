/*
 * Shows the account's spend against its daily and monthly caps, token counts, prepaid credits and
 * purchase options. Amounts arrive in micros of a US dollar and are turned into dollars and comets
 * by integer division. The snapshot starts from a cached value and is replaced whenever the auth
 * manager's usage flow emits a non-null value, or when a manual or post-purchase refresh runs. The
 * Halo card and the credits card each keep their own purchase state and launch purchase jobs on
 * their own coroutine scopes.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.AuthState
import chat.noko.core.auth.UsageSnapshot
import chat.noko.core.billing.CREDIT_PRODUCT_IDS
import chat.noko.core.billing.PurchaseManager
import chat.noko.ui.components.EqualWidthFlowRow
import chat.noko.ui.components.NokoScreenScaffold
import chat.noko.ui.components.NokoSectionCard
import chat.noko.ui.components.SectionHeaderRow
import chat.noko.ui.util.rememberQuotaResetCountdown
import kotlinx.coroutines.launch

/** One comet (the app's credit unit) is 10 000 micros, i.e. one US cent. */
private const val MICROS_PER_COMET = 10_000L

/** Formats micros of a US dollar as "$1.23". */
private fun dollars(micros: Long): String {
    // Integer division truncates rather than rounds. For example, 1 234 567 micros gives 123
    // cents, shown as "$1.23", and 9 999 micros gives "$0.00".
    val cents = micros / 10_000L
    return "$" + (cents / 100) + "." + (cents % 100).toString().padStart(2, '0')
}

/**
 * Daily and monthly spend against the caps, the reset countdown, prepaid credits and token
 * totals; plus the premium upsell and credit packs, which only work where purchases are supported.
 */
@Composable
fun UsageLimitsScreen(onBack: () -> Unit) {
    // Starts from the cached usage when there is one, otherwise from the flow's current value; it
    // can be null, which shows the loading text.
    val snapshot = remember { mutableStateOf(AuthManager.cachedUsage() ?: AuthManager.usage.value) }
    // Values forced elsewhere (e.g. Treatments) arrive through the usage flow.
    val live = AuthManager.usage.collectAsState().value
    // Only non-null emissions replace the snapshot, so a null from the flow never blanks a value
    // already shown.
    LaunchedEffect(live) { if (live != null) snapshot.value = live }
    // tier is null unless the user is signed in.
    val tier = (AuthManager.state.collectAsState().value as? AuthState.SignedIn)?.user?.tier
    // A counter instead of a flag, so every tap changes the key and restarts the refresh effect
    // below.
    val refreshNow = remember { mutableStateOf(0) }
    val countdown = rememberQuotaResetCountdown()

    NokoScreenScaffold(
        title = "Usage and limits",
        onBack = onBack,
        topBarActions = {
            IconButton(onClick = { refreshNow.value++ }) { Icon(Icons.Rounded.Refresh, contentDescription = "Refresh") }
        },
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp)
                .verticalScroll(rememberScrollState())
                .padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            val refresh = remember { UsageLimitsScreenRefreshUsage(this, snapshot) }
            // Runs once with the initial 0 and again on each increment; a new run cancels one
            // still in flight.
            LaunchedEffect(refreshNow.value) { refresh() }
            val s = snapshot.value
            if (s == null) {
                Text("Loading usage…", color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                UsageCard(s, countdown)
            }
            // tier is a nullable String, and its null-safe equals returns false for null, so
            // signed-out users also see the upsell.
            if (!tier.equals("premium", ignoreCase = true)) HaloUpsellCard()
            // Without a snapshot the credits card shows 0. After a purchase, usage is refreshed
            // and the snapshot takes the flow's value, keeping the old one if the flow is null.
            CreditsCard(
                creditMicros = s?.credit_micros ?: 0L,
                onPurchased = {
                    refreshUsage()
                    snapshot.value = AuthManager.usage.value ?: snapshot.value
                },
            )
        }
    }
}

@Composable
private fun UsageCard(s: UsageSnapshot, countdown: String) {
    NokoSectionCard {
        SectionHeaderRow(title = "Today")
        Text("${dollars(s.cost_used_micros)} of ${dollars(s.cost_limit_micros)} used")
        // Progress is the fraction of the cap used, clamped to 0..1. For example, 150 000 of 500
        // 000 micros gives 0.3, spending over the cap shows a full bar, and a zero cap shows 0
        // instead of dividing by zero.
        LinearProgressIndicator(
            progress = { if (s.cost_limit_micros > 0) (s.cost_used_micros.toFloat() / s.cost_limit_micros).coerceIn(0f, 1f) else 0f },
            modifier = Modifier.fillMaxWidth(),
        )
        Text(countdown, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The monthly section appears only when the snapshot has a month value.
        if (s.month != null) {
            SectionHeaderRow(title = "This month")
            Text("${dollars(s.monthly_cost_used_micros)} of ${dollars(s.monthly_cost_limit_micros)} used")
            LinearProgressIndicator(
                progress = {
                    if (s.monthly_cost_limit_micros > 0) {
                        (s.monthly_cost_used_micros.toFloat() / s.monthly_cost_limit_micros).coerceIn(0f, 1f)
                    } else {
                        0f
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        SectionHeaderRow(title = "Tokens")
        Text(
            "Prompt ${s.prompt_tokens} · completion ${s.completion_tokens} · cached ${s.cached_tokens} · " +
                "reasoning ${s.reasoning_tokens}",
            style = MaterialTheme.typography.bodySmall,
        )
        // cost_usd is shown with four decimals, unlike the cent-truncated caps above, so small
        // spends remain visible.
        Text("Cost so far: $${"%.4f".format(s.cost_usd)}", style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun HaloUpsellCard() {
    // Purchase state is per card. purchasing is set before the job launches, so the button is
    // disabled on the same frame as the tap.
    val scope = rememberCoroutineScope()
    val purchasing = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    NokoSectionCard {
        SectionHeaderRow(title = "Halo")
        Text("A higher daily cap and the premium badge.", style = MaterialTheme.typography.bodyMedium)
        // Where purchases are unsupported, the note is shown and the button stays disabled.
        if (!PurchaseManager.isSupported) {
            Text("Purchases are not available here.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Button(
            onClick = {
                purchasing.value = true
                scope.launch(block = UsageLimitsScreenBuyHalo(purchasing, failed))
            },
            enabled = PurchaseManager.isSupported && !purchasing.value,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Get Halo") }
        if (failed.value) Text("The purchase failed.", color = MaterialTheme.colorScheme.error)
    }
}

@Composable
private fun CreditsCard(creditMicros: Long, onPurchased: suspend () -> Unit) {
    val scope = rememberCoroutineScope()
    val prices = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val purchasingId = remember { mutableStateOf<String?>(null) }
    val failed = remember { mutableStateOf(false) }
    // Prices are fetched once per composition of the card; until they arrive, buttons fall back to
    // labels built from the product ids.
    LaunchedEffect(Unit) { prices.value = PurchaseManager.creditPackPrices() }
    NokoSectionCard {
        SectionHeaderRow(title = "Credits")
        // Comets are whole units from integer division. For example, 1 250 000 micros is 125
        // comets, shown with "$1.25".
        Text("${creditMicros / MICROS_PER_COMET} comets (${dollars(creditMicros)})", style = MaterialTheme.typography.bodyLarge)
        if (!PurchaseManager.isSupported) {
            Text("Purchases are not available here.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        EqualWidthFlowRow {
            CREDIT_PRODUCT_IDS.forEach { id ->
                OutlinedButton(
                    onClick = {
                        purchasingId.value = id
                        scope.launch(block = UsageLimitsScreenBuyCredits(id, onPurchased, purchasingId, failed))
                    },
                    enabled = PurchaseManager.isSupported && purchasingId.value == null,
                ) { Text(prices.value[id] ?: id.substringAfterLast('.').replaceFirstChar { it.uppercase() }) }
            }
        }
        if (failed.value) Text("The purchase failed.", color = MaterialTheme.colorScheme.error)
    }
}
