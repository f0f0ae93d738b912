/*
 * Lays out the onboarding screen as a full-screen star backdrop, a hero that fills the free
 * height, and the form in a rounded surface at the bottom. The caller owns the input, error, busy
 * and signup states, and they pass unchanged into OnboardingForm. The private helpers drive the
 * hero's splash animation from glide, pop and bob values, and they share one nullable offset
 * state. The offset counts as 0 until restingSplashOffset has captured it from a layout pass.
 */
package chat.noko.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.dp
import chat.noko.core.SettingsManager
import chat.noko.core.auth.rememberPasskeyCeremony
import chat.noko.ui.components.StarField
import chat.noko.ui.platform.NokoHaptics
import chat.noko.ui.platform.UrlOpener
import chat.noko.ui.util.ShakeController
import kotlinx.coroutines.CoroutineScope

/**
 * The insets padding sits on the outer Box, so the backdrop and the column both stay inside the
 * system insets.
 */
@Composable
internal fun OnboardingScaffoldContent(
    usernameShake: ShakeController,
    haptics: NokoHaptics,
    scope: CoroutineScope,
    usernameInput: MutableState<String>,
    usernameError: MutableState<String?>,
    authError: MutableState<String?>,
    busy: MutableState<Boolean>,
    signupInitiated: MutableState<Boolean>,
    urlOpener: UrlOpener,
    insets: PaddingValues,
) = Box(Modifier.fillMaxSize().padding(insets)) {
    // The value is false until the settings flow emits, so the first frame draws with motion on.
    val reduceMotion = SettingsManager.reduceMotion.collectAsState(false)

    // Full-screen star backdrop behind the onboarding content.
    StarField(Modifier.fillMaxSize(), reduceMotion = reduceMotion.value)

    val passkey = rememberPasskeyCeremony()

    // With imePadding, the keyboard pushes the form up and takes its height away from the weighted
    // hero.
    Column(
        modifier = Modifier.fillMaxSize().imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // weight(1f) gives the hero whatever height is left once the form surface has been
        // measured.
        OnboardingHero(
            reduceMotion = reduceMotion.value,
            modifier = Modifier.weight(1f).fillMaxWidth(),
        )

        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
            color = MaterialTheme.colorScheme.surfaceContainerLow,
        ) {
            OnboardingForm(
                passkey,
                usernameShake,
                haptics,
                scope,
                usernameInput,
                usernameError,
                authError,
                busy,
                signupInitiated,
                urlOpener,
            )
        }
    }
}

/**
 * Example: with a 2000px screen and a hero at y=300 that is 400px tall, the centre is 500, so the
 * stored offset is 1000 - 500 = 500. Later calls change nothing, even if the layout moves.
 */
private fun restingSplashOffset(
    screenHeightPx: Float,
    splashOffsetPx: MutableState<Float?>,
    coords: LayoutCoordinates,
) {
    // Captured once: the offset that moves the hero's resting centre to the vertical centre
    // of the screen.
    if (splashOffsetPx.heroSplashOffset() == null) {
        val restingCenterY = coords.positionInRoot().y + coords.size.height / 2f
        splashOffsetPx.setHeroSplashOffset(screenHeightPx / 2f - restingCenterY)
    }
}

/**
 * Example: with pop 0 the scale is 0.8, and with glide 0.5 and an offset of 500 the hero sits
 * 250px below its rest position.
 */
private fun applyHeroGraphics(
    glide: Animatable<Float, *>,
    bob: State<Float>?,
    pop: State<Float>,
    splashOffsetPx: MutableState<Float?>,
    graphicsLayer: GraphicsLayerScope,
) {
    // Scale grows from 0.8 to 1.0 as the pop runs.
    graphicsLayer.scaleX = 0.8f + 0.2f * pop.value
    // scaleY copies scaleX, so the hero scales evenly on both axes.
    graphicsLayer.scaleY = graphicsLayer.scaleX
    // Slides from the captured splash offset to the resting position as glide reaches 1;
    // the offset counts as 0 until it has been captured. bob adds a small vertical drift.
    val distance = 1f - glide.value
    val offset = splashOffsetPx.heroSplashOffset() ?: 0f
    // A null bob adds no drift, and 4.dp becomes pixels through the layer's density.
    graphicsLayer.translationY = distance * offset + (bob?.value ?: 0f) * with(graphicsLayer) { 4.dp.toPx() }
}

/** Fades the hero in with both the pop and the glide. */
private fun applyHeroAlpha(
    glide: Animatable<Float, *>,
    pop: State<Float>,
    graphicsLayer: GraphicsLayerScope,
) {
    // With pop 1 and glide 0.5, alpha is 0.5, and the hero stays invisible while either value is
    // 0.
    graphicsLayer.alpha = pop.value * glide.value
}

private fun MutableState<Float?>.heroSplashOffset(): Float? = value

/**
 * Writing null here clears the capture, so the next restingSplashOffset call measures again.
 */
private fun MutableState<Float?>.setHeroSplashOffset(f: Float?) {
    value = f
}
