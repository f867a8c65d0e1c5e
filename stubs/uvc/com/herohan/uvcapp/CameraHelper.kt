// Stand-in for UVCAndroid's CameraHelper and the USB camera behind it (no registry here serves the library and
// there is no camera): devices come from Android's UsbManager, and an opened camera streams made-up NV21 frames.
package com.herohan.uvcapp

import android.app.ActivityThread
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import android.view.Surface
import com.serenegiant.usb.IFrameCallback
import com.serenegiant.usb.Size
import java.nio.ByteBuffer
import kotlin.concurrent.thread

class CameraHelper : ICameraHelper {
    private val context: Context = ActivityThread.currentApplication()
    private val usb = context.getSystemService(UsbManager::class.java)!!
    private val main = Handler(Looper.getMainLooper())
    private var callback: ICameraHelper.StateCallback? = null
    private var selected: UsbDevice? = null
    private val openedBefore = mutableSetOf<String>()
    private var cameraOpen = false
    private var frameCallback: IFrameCallback? = null
    private var frames: Thread? = null

    override val deviceList: List<UsbDevice>
        get() = usb.deviceList.values.filter(::isCamera)
    override val supportedSizeList = listOf(Size(640, 480, 30), Size(1280, 720, 30), Size(1920, 1080, 30))
    override var previewSize: Size? = supportedSizeList[0]
        private set

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            val d = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java) ?: return
            if (!isCamera(d)) return
            if (intent.action == UsbManager.ACTION_USB_DEVICE_ATTACHED) return post { onAttach(d) }
            if (d == selected) {
                if (cameraOpen) closeCamera()
                selected = null
            }
            post { onDetach(d) }
        }
    }

    private fun isCamera(d: UsbDevice) = d.deviceClass == UsbConstants.USB_CLASS_VIDEO || d.deviceClass == UsbConstants.USB_CLASS_MISC

    private fun post(call: ICameraHelper.StateCallback.() -> Unit) {
        val to = callback ?: return
        main.post { to.call() }
    }

    override fun setStateCallback(callback: ICameraHelper.StateCallback) {
        if (this.callback == null) {
            val filter = IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED).apply { addAction(UsbManager.ACTION_USB_DEVICE_DETACHED) }
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        }
        this.callback = callback
    }

    override fun selectDevice(device: UsbDevice) {
        selected = device
        if (!usb.hasPermission(device)) return post { onCancel(device) }
        val first = openedBefore.add(device.deviceName)
        post { onDeviceOpen(device, first) }
    }

    override fun openCamera() {
        val d = selected ?: return
        if (d !in usb.deviceList.values) return post { onError(d, CameraException("${d.deviceName} is no longer attached")) }
        cameraOpen = true
        post { onCameraOpen(d) }
    }

    override fun setPreviewSize(size: Size) {
        if (size !in supportedSizeList || size in refusedSizes) throw CameraException("unsupported size ${size.width}x${size.height}")
        previewSize = size
    }

    /** Frames go only to the frame callback: surfaces are accepted and get none. */
    override fun addSurface(surface: Surface, isRecordable: Boolean) {}

    /**
     * Empty, like addSurface. UVCAndroid's CameraHelper instead takes the surface out of the
     * preview it draws into.
     */
    override fun removeSurface(surface: Surface) {}

    /** Only NV21 (pixel format 3) is produced. */
    override fun setFrameCallback(callback: IFrameCallback, pixelFormat: Int) {
        frameCallback = callback
    }

    override fun startPreview() {
        stopPreview()
        val size = previewSize ?: return
        val callback = frameCallback ?: return
        frames = thread(name = "uvc-frames") {
            var n = 0
            try {
                while (true) {
                    // A diagonal gradient that moves by one step each frame.
                    val nv21 = ByteArray(size.width * size.height * 3 / 2) { (it % size.width + it / size.width + n).toByte() }
                    callback.onFrame(ByteBuffer.wrap(nv21))
                    n++
                    Thread.sleep(1000L / size.fps)
                }
            } catch (_: InterruptedException) {
            }
        }
    }

    override fun stopPreview() {
        frames?.let { it.interrupt(); it.join() }
        frames = null
    }

    override fun closeCamera() {
        stopPreview()
        val d = selected ?: return
        if (!cameraOpen) return
        cameraOpen = false
        post { onCameraClose(d) }
        post { onDeviceClose(d) }
    }

    override fun release() {
        closeCamera()
        if (callback != null) context.unregisterReceiver(receiver)
        callback = null
        frameCallback = null
    }

    companion object {
        /** Sizes that the camera lists but refuses to set, as some cameras do; only a test fills it. */
        val refusedSizes = mutableSetOf<Size>()
    }
}
