/*
 * Reads image bytes with ImageIO on the Default dispatcher, either to report their pixel size or
 * to crop them. cropImageBytes decodes the image, clips a sub-image, draws it scaled into a new
 * RGB square, then writes that square through a JPEG writer into a byte buffer.
 */
package chat.noko.ui.platform

import androidx.compose.ui.unit.IntSize
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Desktop crop: clip the square region (centre + side, in source
// pixels) from the decoded image, scale it to outputSize, re-encode JPEG.
suspend fun decodeImageSize(bytes: ByteArray): IntSize? =
    withContext(Dispatchers.Default) {
        // Any exception while decoding becomes null, as does ImageIO.read returning null for bytes
        // that no reader understands.
        runCatching {
            val img = ImageIO.read(ByteArrayInputStream(bytes))
            img?.let { IntSize(it.width, it.height) }
        }.getOrNull()
    }

suspend fun cropImageBytes(
    bytes: ByteArray,
    centerX: Float,
    centerY: Float,
    side: Float,
    outputSize: Int,
    quality: Int,
): ByteArray = withContext(Dispatchers.Default) {
    // Input that cannot be decoded is returned unchanged rather than failing.
    val src = ImageIO.read(ByteArrayInputStream(bytes)) ?: return@withContext bytes
    val half = side / 2f
    // Example: side 100 centred at (30, 40) in a 200x150 image gives left 0, top 0, width 100 and
    // height 100.
    val srcL = max(0, (centerX - half).roundToInt())
    val srcT = max(0, (centerY - half).roundToInt())
    // Width and height are at least 1, then are cut to what remains of the image past the corner.
    val srcW = min(src.width - srcL, max(1, side.roundToInt()))
    val srcH = min(src.height - srcT, max(1, side.roundToInt()))
    val sub = src.getSubimage(srcL, srcT, srcW, srcH)
    // JPEG carries no alpha — draw onto RGB (black where transparent).
    val out = BufferedImage(outputSize, outputSize, BufferedImage.TYPE_INT_RGB)
    val g = out.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
    g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
    g.drawImage(sub, 0, 0, outputSize, outputSize, null)
    g.dispose()
    val baos = ByteArrayOutputStream()
    val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
    val param = writer.defaultWriteParam.apply {
        compressionMode = ImageWriteParam.MODE_EXPLICIT
        // quality is read as a percentage, so 85 becomes 0.85.
        compressionQuality = quality / 100f
    }
    val ios = ImageIO.createImageOutputStream(baos)
    writer.output = ios
    writer.write(null, IIOImage(out, null, null), param)
    // Closing the stream flushes it into baos before that buffer's bytes are taken.
    ios.close()
    writer.dispose()
    baos.toByteArray()
}
