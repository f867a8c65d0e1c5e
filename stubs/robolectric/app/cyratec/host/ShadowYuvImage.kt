// Stand-in for Android's JPEG encoder, which Robolectric lacks: YuvImage.compressToJpeg done with javax.imageio.
package app.cyratec.host

import android.graphics.Rect
import android.graphics.YuvImage
import java.awt.image.BufferedImage
import java.io.OutputStream
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(YuvImage::class)
class ShadowYuvImage {
    @RealObject private lateinit var image: YuvImage

    /** Encodes the NV21 bytes of [rect]. */
    @Implementation
    fun compressToJpeg(rect: Rect, quality: Int, stream: OutputStream): Boolean {
        // The data is always read as NV21 with rows exactly width bytes long, whatever format and
        // strides the image has. Android's YuvImage also encodes YUY2 and honours strides.
        val nv21 = image.yuvData
        val w = image.width
        val chroma = w * image.height
        val rgb = BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_INT_RGB)
        for (y in 0 until rect.height()) for (x in 0 until rect.width()) {
            val px = rect.left + x
            val py = rect.top + y
            val luma = nv21[py * w + px].toInt() and 255
            val vu = chroma + py / 2 * w + (px and 1.inv())
            val v = (nv21[vu].toInt() and 255) - 128
            val u = (nv21[vu + 1].toInt() and 255) - 128
            val r = channel(luma + 1.402 * v)
            val g = channel(luma - 0.344 * u - 0.714 * v)
            val b = channel(luma + 1.772 * u)
            rgb.setRGB(x, y, (r shl 16) or (g shl 8) or b)
        }
        val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
        val param = writer.defaultWriteParam.apply {
            compressionMode = ImageWriteParam.MODE_EXPLICIT
            compressionQuality = quality / 100f
        }
        ImageIO.createImageOutputStream(stream).use {
            writer.output = it
            writer.write(null, IIOImage(rgb, null, null), param)
        }
        writer.dispose()
        return true
    }

    private fun channel(value: Double) = value.toInt().coerceIn(0, 255)
}
