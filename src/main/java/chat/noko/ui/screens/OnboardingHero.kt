/*
 * Draws the onboarding hero: a 220dp box that holds the sparkle layer and the mark, followed by
 * the wordmark and the tagline. Three values drive one graphicsLayer. A spring "pop" scales the
 * box, an endless bob shifts it vertically, and a glide starts the mark at the screen's vertical
 * centre, then springs it into its laid-out slot once its position is measured. The text fades in
 * only as pop and glide both reach 1. Under reduce-motion, pop and glide start at 1 and the
 * infinite transitions are not created.
 */
package chat.noko.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.noko_mark
import chat.noko.shared.resources.onboarding_account_tagline
import chat.noko.ui.components.SparkleFloatLayer
import chat.noko.ui.theme.NokoBrandPurple
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/** Onboarding hero: the brand mark with its sparkle layer, the wordmark and
 *  the tagline. Under reduce-motion the mark shows without bob, phase drift
 *  or the splash glide. */
@Composable
internal fun OnboardingHero(
    reduceMotion: Boolean,
    modifier: Modifier = Modifier,
) {
    // Under reduce-motion this starts true, so pop targets 1 from the first frame. Otherwise it is
    // false for the first composition, and the effect below flips it, letting the spring run from
    // 0 to 1.
    var appeared by remember { mutableStateOf(reduceMotion) }
    LaunchedEffect(Unit) { appeared = true }
    val pop by animateFloatAsState(
        targetValue = if (appeared) 1f else 0f,
        animationSpec = if (reduceMotion) snap() else spring(dampingRatio = 0.5f, stiffness = 200f),
        label = "heroPop",
    )
    // Gentle bob; disabled under reduce-motion.
    val bob = if (reduceMotion) null else {
        // Runs from -1 to 1 over 2600ms, then back. The graphicsLayer multiplies it by 6dp, so the
        // mark moves at most 6dp up or down.
        rememberInfiniteTransition(label = "heroBob").animateFloat(
            initialValue = -1f, targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(2600, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "bob",
        )
    }
    // Slow linear phase drift for the sparkle layer, one full trip every 9s;
    // disabled under reduce-motion.
    val phase = if (reduceMotion) null else {
        rememberInfiniteTransition(label = "heroPhase").animateFloat(
            initialValue = 0f, targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(9000, easing = LinearEasing), repeatMode = RepeatMode.Restart,
            ),
            label = "phase",
        )
    }
    // The window height in pixels. The centring offset below is computed from it.
    val screenHeightPx = LocalWindowInfo.current.containerSize.height.toFloat()
    // Offset that places the mark at the screen's vertical centre; null until measured.
    var splashOffsetPx by remember { mutableStateOf<Float?>(null) }
    // 0 = mark still at the splash position, 1 = settled in the hero slot.
    val glide = remember { Animatable(if (reduceMotion) 1f else 0f) }
    // Keyed on the measured offset, so this restarts whenever a new measurement arrives. A restart
    // cancels any running glide and resumes it from the current value after another 100ms. Once
    // the glide has reached 1, the check skips both the delay and the animation.
    LaunchedEffect(splashOffsetPx) {
        if (!reduceMotion && splashOffsetPx != null && glide.value != 1f) {
            delay(100)
            glide.animateTo(1f, spring(dampingRatio = 0.75f, stiffness = 800f))
        }
    }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val brand = NokoBrandPurple
        // This outer box is measured, not the translated inner one, so graphicsLayer movement
        // never feeds back into the offset. Example: window 2400px, box 660px, top at 300px gives
        // (2400 - 660) / 2 - 300 = 570px.
        Box(
            Modifier.onGloballyPositioned { coords ->
                splashOffsetPx = (screenHeightPx - coords.size.height) / 2f - coords.positionInRoot().y
            },
        ) {
            Box(
                Modifier.size(220.dp)
                    .graphicsLayer {
                        // At glide 0 the mark sits the full offset lower, at glide 0.5 half of it,
                        // and at glide 1 it is in its slot. An unmeasured offset counts as 0.
                        val drop = (splashOffsetPx ?: 0f) * (1f - glide.value)
                        translationY = drop + (bob?.value ?: 0f) * 6.dp.toPx()
                        // With dampingRatio 0.5, the spring overshoots, so the scale briefly goes
                        // past 1 before settling.
                        scaleX = pop
                        scaleY = pop
                    },
                contentAlignment = Alignment.Center,
            ) {
                // Bob and phase are passed as lambdas and read only when the layer calls them.
                // Under reduce-motion the layer gets a bob of 0 and a fixed phase of 0.15.
                SparkleFloatLayer(
                    brand,
                    { bob?.value ?: 0f },
                    { phase?.value ?: 0.15f },
                )
                Image(
                    painterResource(Res.drawable.noko_mark),
                    contentDescription = null,
                    modifier = Modifier.size(128.dp),
                )
            }
        }
        Column(
            modifier = Modifier.graphicsLayer {
                // The product keeps the text hidden until the mark settles. For example, pop 1
                // with glide 0.4 gives alpha 0.4.
                alpha = pop * glide.value
            },
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "NokoChat",
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.displaySmall,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                stringResource(Res.string.onboarding_account_tagline),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}
