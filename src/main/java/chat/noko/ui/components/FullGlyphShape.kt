package chat.noko.ui.components

import io.github.alexzhirkevich.qrose.options.QrCodeMatrix
import io.github.alexzhirkevich.qrose.options.QrCodeShape
import kotlin.math.roundToInt
import kotlin.random.Random

/**
 * Stamps the QR matrix into a larger canvas whose margin is filled with
 * a deterministic-random grid of dots, keeping a one-cell light ring
 * around the original code.
 */
internal class FullGlyphShape : QrCodeShape {
    override val shapeSizeIncrease: Float = MascotSizeMul

    override fun QrCodeMatrix.transform(): QrCodeMatrix {
        val scale = 1.3f
        // For size 21: 21 * 1.3 / 2 = 13.65, which rounds to 14, so outSize = 21 + 28 = 49.
        val offset = (size * scale / 2f).roundToInt()
        val outSize = size + 2 * offset
        val out = QrCodeMatrix(outSize)

        // Fixed seed so the surrounding pattern is the same on every call.
        val rnd = Random(9989)
        for (i in 0 until outSize) for (j in 0 until outSize) {
            val insideInner = i in offset until (offset + size) &&
                j in offset until (offset + size)
            // Inner cells are skipped here because the second loop overwrites them with the
            // original pixels.
            if (insideInner) continue
            // Background fill: random per-cell ~50% dark with a 1-cell
            // quiet ring reserved around the inner QR.
            val outsideQuiet = i in (offset - QuietRing) until (offset + size + QuietRing) &&
                j in (offset - QuietRing) until (offset + size + QuietRing)
            // Random values are drawn only for margin cells outside the quiet ring, so a given
            // matrix size always yields the same pattern.
            out.set(
                i, j,
                if (outsideQuiet) QrCodeMatrix.PixelType.LightPixel
                else if (rnd.nextFloat() < GlyphDensity) QrCodeMatrix.PixelType.DarkPixel
                else QrCodeMatrix.PixelType.LightPixel,
            )
        }
        // Inner QR — preserve every pixel's on/off state.
        for (i in 0 until size) for (j in 0 until size) {
            out.set(offset + i, offset + j, get(i, j))
        }
        return out
    }
}
