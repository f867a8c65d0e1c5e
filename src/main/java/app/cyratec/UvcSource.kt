package app.cyratec

import android.app.Activity
import android.graphics.ImageFormat
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.hardware.usb.UsbDevice
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.Surface
import com.herohan.uvcapp.CameraException
import com.herohan.uvcapp.CameraHelper
import com.herohan.uvcapp.ICameraHelper
import com.serenegiant.usb.Size
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * Video source for a USB (UVC) camera, built on the UVCAndroid library.
 *
 * Preview frames are downscaled, JPEG-encoded and passed to [onFrame]. NV21 from the
 * last frame is kept in memory for full-size snapshots.
 */
class UvcSource(
    private val activity: Activity,
    private val onFrame: (ByteArray) -> Unit,
    private val onState: (String) -> Unit,
    private val onFail: (String) -> Unit,
) {
    private var helper: ICameraHelper? = null
    private var device: UsbDevice? = null
    @Volatile private var streaming = false
    private var dummySurface: Surface? = null
    private var reader: ImageReader? = null
    private var readerThread: HandlerThread? = null
    private var frames = 0L

    // Last full frame (NV21), kept for snapshots.
    @Volatile private var lastNv21: ByteArray? = null
    @Volatile private var lastNv21Size: Size? = null
    @Volatile private var previewSize: Size? = null
    @Volatile private var lastFrameAt = 0L

    /** Attached USB cameras. */
    fun devices(): List<UsbDevice> = helper?.deviceList ?: emptyList()
    fun hasDevice(): Boolean = device != null || devices().isNotEmpty()
    val isStreaming: Boolean get() = streaming
    val deviceName: String? get() = device?.productName ?: device?.deviceName

    /**
     * Attached cameras from helper.deviceList, with the remembered [device] put first
     * if the list lacks it.
     */
    fun knownDevices(): List<UsbDevice> {
        val list = devices().toMutableList()
        // Devices are matched by deviceId, and the remembered device goes first so a caller sees
        // it even after the list stops reporting it.
        device?.let { d -> if (list.none { it.deviceId == d.deviceId }) list.add(0, d) }
        return list
    }

    /**
     * Registers the device state listener without opening a camera: attach/detach
     * notifications. Does nothing if already started.
     */
    fun start() {
        // Repeated calls keep the existing helper and callback.
        if (helper != null) return
        val h = CameraHelper()
        h.setStateCallback(object : ICameraHelper.StateCallback {
            override fun onAttach(d: UsbDevice) {
                Log.i(TAG, "подключено: ${d.productName}")
                device = d
                onState("attached")
                // Selecting the device leads to onDeviceOpen and then onCameraOpen, which starts
                // the preview.
                helper?.selectDevice(d)
            }
            override fun onDeviceOpen(d: UsbDevice, isFirstOpen: Boolean) {
                Log.i(TAG, "устройство открыто, запускаю камеру")
                helper?.openCamera()
            }
            override fun onCameraOpen(d: UsbDevice) {
                val h = helper ?: return
                // Set the preferred size after the camera is open; the width limit
                // can be overridden via -Dekzamen.maxWidth.
                var chosen: Size? = null
                pickSize()?.let { size ->
                    runCatching { h.setPreviewSize(size); chosen = size }.onFailure {
                        Log.w(TAG, "не удалось задать ${size.width}x${size.height}", it)
                    }
                }
                // Remember the size frames are expected in.
                previewSize = chosen ?: h.previewSize
                Log.i(TAG, "камера открыта")
                // An off-screen ImageReader serves as the preview surface consumer;
                // frames themselves are taken from the frame callback.
                attachDummySurface(h)
                // Frames are requested in NV21 layout, matching the byte-count check and the NV21
                // JPEG encoding below.
                h.setFrameCallback({ frame -> handleFrame(frame) }, 3)
                h.startPreview()
                streaming = true
                onState("streaming")
            }
            override fun onCameraClose(d: UsbDevice) {
                streaming = false
                onState("closed")
            }
            override fun onDeviceClose(d: UsbDevice) {}
            override fun onDetach(d: UsbDevice) {
                Log.i(TAG, "камера отключена")
                device = null
                streaming = false
                onState("detached")
            }
            override fun onCancel(d: UsbDevice) {
                onFail("Доступ к USB-камере не разрешён")
            }
            override fun onError(d: UsbDevice, e: CameraException) {
                Log.w(TAG, "ошибка камеры", e)
                onFail("Ошибка USB-камеры: ${e.message}")
            }
        })
        helper = h
    }

    /** Starts the listener (if not already) and selects the first found camera. */
    fun open() {
        start()
        val h = helper ?: return
        val d = h.deviceList.firstOrNull()
        if (d == null) {
            onFail("USB-камера не найдена")
            return
        }
        device = d
        h.selectDevice(d)
    }

    fun stop() {
        streaming = false
        releaseDummySurface()
        runCatching { helper?.stopPreview() }
        runCatching { helper?.closeCamera() }
        // Clearing the stored frame once frames have stopped makes snapshot() return null until a new frame arrives.
        lastNv21 = null
    }

    fun release() {
        stop()
        runCatching { helper?.release() }
        // Clearing the helper lets a later start() build a fresh one.
        helper = null
    }

    /**
     * Chooses camera resolution: the largest area within the width limit and
     * limit×720 pixels; otherwise the largest within the width limit; otherwise the
     * smallest. System property "ekzamen.maxWidth" overrides the width limit.
     */
    private fun pickSize(): Size? {
        val list = runCatching { helper?.supportedSizeList }.getOrNull().orEmpty()
        if (list.isEmpty()) {
            Log.w(TAG, "камера не сообщила список разрешений")
            return null
        }
        Log.i(TAG, "поддерживаемые разрешения: ${list.joinToString { "${it.width}x${it.height}@${it.fps}" }}")
        val maxW = System.getProperty("ekzamen.maxWidth")?.toIntOrNull() ?: TARGET_WIDTH
        // With the default limit this is 1280 × 720 = 921600 pixels.
        val maxPixels = maxW * TARGET_HEIGHT
        val chosen = list
            .filter { it.width <= maxW && it.width * it.height <= maxPixels }
            .maxByOrNull { it.width * it.height }
            ?: list.filter { it.width <= maxW }.maxByOrNull { it.width * it.height }
            ?: list.minByOrNull { it.width * it.height }
            ?: list.first()
        Log.i(TAG, "выбрано: ${chosen.width}x${chosen.height}")
        return chosen
    }

    /**
     * Attaches an off-screen ImageReader as a preview surface; its images are
     * dropped right away, frames are taken from the callback instead.
     */
    private fun attachDummySurface(h: ICameraHelper) {
        // Without a known size, no reader is created and the preview runs without this surface.
        val size = previewSize ?: return
        runCatching {
            // Any previous reader, thread and surface are released first, so reopening the camera
            // does not stack surfaces.
            releaseDummySurface()
            readerThread = HandlerThread("uvc-drain").apply { start() }
            reader = ImageReader.newInstance(size.width, size.height, PixelFormat.RGBA_8888, 3)
                .also { r ->
                    r.setOnImageAvailableListener({
                        // Each image is closed immediately so the reader's three-image queue never
                        // fills up.
                        runCatching { it.acquireLatestImage()?.close() }
                    }, Handler(readerThread!!.looper))
                }
            dummySurface = reader!!.surface
            h.addSurface(dummySurface!!, false)
            Log.i(TAG, "поверхность приёма подключена (${size.width}x${size.height})")
        }.onFailure { Log.w(TAG, "поверхность не подключилась", it) }
    }

    private fun releaseDummySurface() {
        dummySurface?.let { runCatching { helper?.removeSurface(it) } }
        runCatching { reader?.close() }
        runCatching { readerThread?.quitSafely() }
        dummySurface = null
        reader = null
        readerThread = null
    }

    /** Full-size JPEG of the last frame. */
    fun snapshot(): ByteArray? {
        // Returns null when no frame has been stored since opening or since the last stop().
        val nv21 = lastNv21 ?: return null
        val size = lastNv21Size ?: return null
        return compress(nv21, size.width, size.height, SNAPSHOT_QUALITY)
    }

    private fun handleFrame(frame: ByteBuffer) {
        runCatching { deliverFrame(frame) }.onFailure { Log.w(TAG, "кадр не обработан", it) }
    }

    private fun deliverFrame(frame: ByteBuffer) {
        // Because of the post-increment, the first frame and every 25th after it are logged.
        if (frames++ % 25 == 0L) Log.i(TAG, "кадров получено: $frames, размер буфера ${frame.remaining()} байт")
        val now = System.currentTimeMillis()
        // Frames arriving within 30 ms of the last accepted one are dropped before any copy, so
        // they update neither the preview nor the snapshot frame. This caps output at roughly 33
        // frames per second.
        if (now - lastFrameAt < MIN_FRAME_INTERVAL_MS) return
        lastFrameAt = now

        // Falls back to the helper's current size and caches it when onCameraOpen could not
        // determine one.
        val size = previewSize ?: helper?.previewSize?.also { previewSize = it }
        if (size == null) {
            Log.w(TAG, "размер кадра неизвестен — пропускаю")
            return
        }
        // An NV21 frame is a full Y plane plus an interleaved VU plane at quarter resolution, so
        // 1.5 bytes per pixel. For example, 1280x720 gives 1382400 bytes.
        val expected = size.width * size.height * 3 / 2
        // A buffer whose size does not match is skipped rather than read. This happens when frames
        // arrive at a size other than previewSize.
        if (frame.remaining() != expected) {
            Log.w(TAG, "буфер ${frame.remaining()} не сходится с ${size.width}x${size.height} (ждали $expected)")
            return
        }

        val nv21 = ByteArray(frame.remaining())
        // The bytes are copied into a new array, so the snapshot frame does not depend on the
        // callback's buffer after this call returns.
        frame.get(nv21)
        lastNv21 = nv21
        lastNv21Size = size

        // Downscale for preview; snapshots keep the full frame.
        val (pNv21, pw, ph) = decimate(nv21, size, PREVIEW_DOWNSCALE)
        compress(pNv21, pw, ph, PREVIEW_QUALITY)?.let(onFrame)
    }

    private fun compress(nv21: ByteArray, w: Int, h: Int, quality: Int): ByteArray? {
        val yuv = YuvImage(nv21, ImageFormat.NV21, w, h, null)
        val out = ByteArrayOutputStream()
        if (!yuv.compressToJpeg(Rect(0, 0, w, h), quality, out)) {
            Log.w(TAG, "compressToJpeg вернул false для ${w}x$h")
            return null
        }
        return out.toByteArray()
    }

    /** NV21 decimation by [n]: Y keeps every n-th byte, VU plane — every n-th pair. */
    private fun decimate(nv21: ByteArray, size: Size, n: Int): Triple<ByteArray, Int, Int> {
        // With n of 1 or less, the input array itself is returned, not a copy.
        if (n <= 1) return Triple(nv21, size.width, size.height)
        // Width and height are rounded down to a multiple of 2n so each kept VU pair lines up with
        // kept luma pixels. For example, 1280x720 with n=2 stays 1280x720, giving a 640x360 output
        // and a 345600-byte buffer.
        val w = (size.width / (2 * n)) * (2 * n)
        val h = (size.height / (2 * n)) * (2 * n)
        // A frame smaller than 2n in either dimension cannot be decimated and is returned
        // unchanged.
        if (w == 0 || h == 0) return Triple(nv21, size.width, size.height)
        val dw = w / n
        val dh = h / n
        val dst = ByteArray(dw * dh * 3 / 2)
        var o = 0
        for (y in 0 until dh) {
            // Source rows are addressed with the original width, since the stride is size.width
            // even when w was rounded down.
            val row = y * n * size.width
            for (x in 0 until dw) dst[o++] = nv21[row + x * n]
        }
        val uvStart = size.width * size.height
        for (y in 0 until dh / 2) {
            // Each chroma row is size.width bytes of VU pairs and covers two luma rows. Skipping n
            // chroma rows keeps it in step with the n-th luma row.
            val row = uvStart + y * n * size.width
            for (x in 0 until dw / 2) {
                // Stepping by n pairs (2n bytes) always lands on a V byte, so the V-then-U order
                // of NV21 is kept.
                val s = row + x * n * 2
                dst[o++] = nv21[s]
                dst[o++] = nv21[s + 1]
            }
        }
        return Triple(dst, dw, dh)
    }

    private companion object {
        const val TAG = "EkzamenUvc"
        const val TARGET_WIDTH = 1280
        const val TARGET_HEIGHT = 720
        // JPEG quality for preview frames.
        const val PREVIEW_QUALITY = 55
        // Resolution divisor for preview frames; snapshots keep full resolution.
        const val PREVIEW_DOWNSCALE = 2
        const val SNAPSHOT_QUALITY = 88
        // Min interval between preview frames, ms.
        const val MIN_FRAME_INTERVAL_MS = 30L
    }
}
