// Stand-in for UVCAndroid's ICameraHelper (no registry here serves the library): the members UvcSource calls.
package com.herohan.uvcapp

import android.hardware.usb.UsbDevice
import android.view.Surface
import com.serenegiant.usb.IFrameCallback
import com.serenegiant.usb.Size

interface ICameraHelper {
    val deviceList: List<UsbDevice>
    val supportedSizeList: List<Size>
    val previewSize: Size?
    fun setStateCallback(callback: StateCallback)
    fun selectDevice(device: UsbDevice)
    fun openCamera()
    fun setPreviewSize(size: Size)
    fun addSurface(surface: Surface, isRecordable: Boolean)
    fun removeSurface(surface: Surface)
    fun setFrameCallback(callback: IFrameCallback, pixelFormat: Int)
    fun startPreview()
    fun stopPreview()
    fun closeCamera()
    fun release()

    interface StateCallback {
        fun onAttach(device: UsbDevice)
        fun onDeviceOpen(device: UsbDevice, isFirstOpen: Boolean)
        fun onCameraOpen(device: UsbDevice)
        fun onCameraClose(device: UsbDevice)
        fun onDeviceClose(device: UsbDevice)
        fun onDetach(device: UsbDevice)
        fun onCancel(device: UsbDevice)
        fun onError(device: UsbDevice, e: CameraException)
    }
}
