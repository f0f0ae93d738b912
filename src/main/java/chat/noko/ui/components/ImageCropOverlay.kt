package chat.noko.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.crop_saving
import chat.noko.shared.resources.crop_use
import chat.noko.ui.platform.cropImageBytes
import chat.noko.ui.platform.decodeImageSize
import coil3.compose.AsyncImage
import kotlin.math.max
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * Fullscreen drag + pinch circular cropper. The displayed image
 * fills the square viewport with cover semantics (no letterbox); pinch/zoom
 * uses Compose `graphicsLayer` transforms and is clamped so the
 * viewport stays fully covered. Confirming hands the cropped bytes to `onConfirm`.
 */
@Composable
fun ImageCropOverlay(
    imageBytes: ByteArray,
    onCancel: () -> Unit,
    onConfirm: (ByteArray) -> Unit,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current

    // Decoded source dimensions — required to compute cover-fit and export.
    var sourceSize by remember(imageBytes) { mutableStateOf<IntSize?>(null) }
    // The size is decoded again for each new byte array, and the scale and offset above are reset
    // with it.
    LaunchedEffect(imageBytes) {
        sourceSize = decodeImageSize(imageBytes)
    }

    // The square viewport the user moves the circle inside. Snapshot value (px)
    // refreshed by onSizeChanged.
    var viewport by remember { mutableStateOf(0) }

    // Pan + zoom state. `offset` is in viewport pixels from natural-center.
    var userScale by remember(imageBytes) { mutableStateOf(1f) }
    var offset by remember(imageBytes) { mutableStateOf(Offset.Zero) }
    var saving by remember { mutableStateOf(false) }

    Box(
        modifier = modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        // Viewport = the square the image is clipped to. Also where gestures are
        // captured. The image inside is rendered at "cover" natural scale and
        // then transformed via `userScale + offset`.
        Box(
            modifier = Modifier
                .fillMaxWidth(0.85f)
                .aspectRatio(1f)
                .onSizeChanged { viewport = it.width }
                .clip(CircleShape)
                .pointerInput(imageBytes, sourceSize) {
                    // The gesture block restarts when the source size arrives, so it never works
                    // from a stale null.
                    detectTransformGestures { _, pan, zoom, _ ->
                        val s = sourceSize ?: return@detectTransformGestures
                        // Both gesture and export give up while the viewport width is still zero,
                        // before the first onSizeChanged, since every scale divides into it.
                        val vp = viewport
                        if (vp <= 0) return@detectTransformGestures

                        // The scale floor of 1 keeps the image at or above cover size, so the
                        // clamp below never goes negative; the pan bound is recomputed from the
                        // new scale so zooming out pulls the offset back inside.
                        val newScale = (userScale * zoom).coerceIn(1f, 6f)
                        userScale = newScale

                        // Natural "cover" scale (image fills the square).
                        val natural = maxOf(vp.toFloat() / s.width, vp.toFloat() / s.height)
                        val drawnW = s.width * natural * newScale
                        val drawnH = s.height * natural * newScale
                        // Each axis may move the image by at most half its overhang past the
                        // viewport, so no edge ever enters the square. Example: a 1000x500 source
                        // in a 500 px viewport has natural 1.0; at 2x scale it draws 2000x1000,
                        // giving maxDx 750 and maxDy 250.
                        val maxDx = max(0f, (drawnW - vp) / 2f)
                        val maxDy = max(0f, (drawnH - vp) / 2f)
                        offset = Offset(
                            (offset.x + pan.x).coerceIn(-maxDx, maxDx),
                            (offset.y + pan.y).coerceIn(-maxDy, maxDy),
                        )
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            val s = sourceSize
            val vp = viewport
            if (s != null && vp > 0) {
                val natural = maxOf(vp.toFloat() / s.width, vp.toFloat() / s.height)
                val drawnW = s.width * natural
                val drawnH = s.height * natural
                // The image is laid out once at cover size, and zoom and pan are applied only in
                // the graphics layer, so gestures redraw without relayout and the export can reuse
                // the same scale and offset.
                Box(
                    modifier = Modifier.requiredSize(
                        width = with(density) { drawnW.toDp() },
                        height = with(density) { drawnH.toDp() },
                    ).graphicsLayer {
                        // The layer scales about its center, which is why the pan limits are
                        // measured from the center.
                        scaleX = userScale
                        scaleY = userScale
                        translationX = offset.x
                        translationY = offset.y
                    },
                    contentAlignment = Alignment.TopStart,
                ) {
                    AsyncImage(
                        model = imageBytes,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.FillBounds,
                    )
                }
            }
        }

        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(start = 24.dp, end = 24.dp, bottom = 48.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            // Cancel stays disabled during a save, and saving is never set back to false here, so
            // the buttons stay locked after confirming.
            OutlinedButton(onClick = onCancel, enabled = !saving) {
                Text("Cancel")
            }
            Spacer(Modifier.width(16.dp))
            Button(
                onClick = {
                    val s = sourceSize ?: return@Button
                    val vp = viewport
                    if (vp <= 0) return@Button
                    saving = true
                    scope.launch {
                        // The values are read at the moment of the tap, so gestures made after
                        // this point do not change the crop.
                        cropAndConfirm(
                            vp, s, imageBytes, onConfirm,
                            userScale, offset,
                        )
                    }
                },
                enabled = !saving && sourceSize != null && viewport > 0,
            ) {
                Text(stringResource(if (saving) Res.string.crop_saving else Res.string.crop_use))
            }
        }
    }
}

/**
 * Crops the square the viewport shows out of [imageBytes] and hands the result to [onConfirm].
 * The image is fitted to cover the viewport, then scaled by [userScale] and panned by [offset]
 * (viewport pixels), so the visible square maps back to source pixels through `total`.
 */
private suspend fun cropAndConfirm(
    viewport: Int,
    source: IntSize,
    imageBytes: ByteArray,
    onConfirm: (ByteArray) -> Unit,
    userScale: Float,
    offset: Offset,
) {
    val total = max(viewport.toFloat() / source.width, viewport.toFloat() / source.height) * userScale
    val side = viewport / total
    val centerX = source.width / 2f - offset.x / total
    val centerY = source.height / 2f - offset.y / total
    onConfirm(cropImageBytes(imageBytes, centerX, centerY, side, outputSize = 512, quality = 85))
}
