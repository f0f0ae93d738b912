/*
 * Draws a QR code for `content` with translucent dark modules on a transparent background, clipped
 * to the mascot's silhouette. The code is painted into an offscreen layer and then blended DstIn
 * with the enlarged mascot bitmap, so only modules over opaque mascot pixels stay visible. Behind
 * it sits the same mascot, scaled by the same factor and tinted white, which shows through
 * wherever the QR is transparent or masked away.
 */
package chat.noko.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.noko_mark
import io.github.alexzhirkevich.qrose.options.QrBallShape
import io.github.alexzhirkevich.qrose.options.QrBrush
import io.github.alexzhirkevich.qrose.options.QrErrorCorrectionLevel
import io.github.alexzhirkevich.qrose.options.QrFrameShape
import io.github.alexzhirkevich.qrose.options.QrPixelShape
import io.github.alexzhirkevich.qrose.options.circle
import io.github.alexzhirkevich.qrose.options.roundCorners
import io.github.alexzhirkevich.qrose.options.solid
import io.github.alexzhirkevich.qrose.rememberQrCodePainter
import kotlin.math.roundToInt
import org.jetbrains.compose.resources.imageResource
import org.jetbrains.compose.resources.painterResource

@Composable
fun ExpressiveQr(
    content: String,
    modifier: Modifier = Modifier,
) {
    // The bitmap form is needed for drawImage in the mask, while the painter form feeds the
    // backdrop Image.
    val mascotBmp = imageResource(Res.drawable.noko_mark)
    val mascotPainter = painterResource(Res.drawable.noko_mark)
    // Remembered so the same pattern object is handed to the QR builder on every recomposition.
    val glyph = remember {
        FullGlyphShape()
    }
    val painter = rememberQrCodePainter(content) {
        // High correction lets the code recover about 30% of its codewords, giving headroom for
        // modules cut off by the mascot mask.
        errorCorrectionLevel = QrErrorCorrectionLevel.High

        shapes {
            pattern = glyph
            darkPixel = QrPixelShape.roundCorners()
            ball = QrBallShape.circle()
            frame = QrFrameShape.roundCorners(.25f)
        }

        colors {
            dark = QrBrush.solid(DarkModule)
            // Transparent light modules let the white mascot backdrop show between the dark ones.
            light = QrBrush.solid(Color.Transparent)
        }
    }

    // Children stack in order, so the tinted backdrop is drawn first and the masked QR on top of
    // it.
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // Backdrop: the enlarged mascot tinted white behind the code.
        Image(
            painter = mascotPainter,
            contentDescription = null,
            modifier = Modifier.fillMaxSize().scale(MascotScale),
            colorFilter = ColorFilter.tint(Color.White),
        )
        // Mask owner: draw the QR into an offscreen layer, then DstIn-mask it
        // with the mascot bitmap.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                .drawWithContent {
                    // The QR must be drawn before the mask, because DstIn keeps the already drawn
                    // destination only where the mascot image has alpha.
                    drawContent()
                    // Shift the enlarged mask so it stays centred over the code.
                    val inset = 0.65f
                    // The offset and size keep the mask centred: for a 200 px box the offset is
                    // -130 and the size 460, so it spans -130 to 330 with its centre at 100,
                    // matching the box centre.
                    drawImage(
                        image = mascotBmp,
                        dstOffset = IntOffset(
                            (-inset * size.width).roundToInt(),
                            (-inset * size.height).roundToInt(),
                        ),
                        dstSize = IntSize(
                            (MascotSizeMul * size.width).roundToInt(),
                            (MascotSizeMul * size.height).roundToInt(),
                        ),
                        blendMode = BlendMode.DstIn,
                    )
                },
        ) {
            // This painter output is what drawContent renders into the offscreen layer before the
            // mask is applied.
            Image(
                painter = painter,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

/**
 * Alpha 0xB3 is 179 of 255, about 70% opacity.
 */
private val DarkModule = Color(0xB3000000)

/**
 * Equal to MascotSizeMul, and scale works around the centre, so the white backdrop lines up with
 * the centred mask.
 */
private const val MascotScale = 2.3f
internal const val MascotSizeMul = 2.3f
internal const val QuietRing = 1
internal const val GlyphDensity = 0.5f
