package chat.noko.ui.util

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.KeyframesSpec
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope

import chat.noko.ui.platform.rememberNokoHaptics

/**
 * Standard enter transition (fade-in). Collapses to duration 0 when [reduceMotion] is true.
 */
fun motionFadeIn(reduceMotion: Boolean, durationMs: Int): EnterTransition =
    fadeIn(
        animationSpec = tween(durationMillis = if (reduceMotion) 0 else durationMs),
    )

/**
 * Standard exit transition (fade-out). Collapses to duration 0 when [reduceMotion] is true.
 */
fun motionFadeOut(reduceMotion: Boolean, durationMs: Int): ExitTransition =
    fadeOut(
        animationSpec = tween(durationMillis = if (reduceMotion) 0 else durationMs),
    )

/**
 * Offsets alternate sign every 50 ms with a shrinking amplitude (18, 14, 8, 4) and return to 0 at
 * 400 ms, so the shake settles where it started.
 */
val ShakeSpec: KeyframesSpec<Float> = keyframes<Float> {
    durationMillis = 400
    0f at 0
    -18f at 50
    18f at 100
    -14f at 150
    14f at 200
    -8f at 250
    8f at 300
    -4f at 350
    0f at 400
}

/**
 * Plays a one-shot horizontal shake on this [Animatable], ending at 0.
 *
 * Usage: `scope.launch { offset.shake() }` from a click/error handler.
 */
suspend fun Animatable<Float, AnimationVector1D>.shake() {
    // The target equals the final keyframe, so the full 400 ms keyframe path still plays even when
    // the value is already 0. Starting a new shake cancels one in progress.
    animateTo(targetValue = 0f, animationSpec = ShakeSpec)
}

/**
 * Remembers a [ShakeController] bound to the calling composable's coroutine scope and haptics.
 */
@Composable
fun rememberShakeController(): ShakeController {
    val scope = rememberCoroutineScope()
    val haptics = rememberNokoHaptics()
    // Uses remember with no keys, so the controller keeps the first scope and haptics for as long
    // as this composable stays in the composition.
    return remember { ShakeController(scope, haptics) }
}
