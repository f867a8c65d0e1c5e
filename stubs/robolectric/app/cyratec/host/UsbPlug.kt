// Stand-in for the host's USB port: plugs a made-up USB camera into Robolectric's UsbManager and unplugs it,
// with the attach and detach broadcasts that Android sends.
package app.cyratec.host

import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object UsbPlug {
    private val usb get() = RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java)!!

    fun plugIn(permission: Boolean = true): UsbDevice {
        val device = UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, UsbConstants.USB_CLASS_MISC, 2, 1, "Cyratec", "USB Camera",
            "1.0", arrayOf(), null, false, false, false, false, true).build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String) = "0001"
        })
        shadowOf(usb).addOrUpdateUsbDevice(device, permission)
        send(UsbManager.ACTION_USB_DEVICE_ATTACHED, device)
        return device
    }

    fun unplug(device: UsbDevice, broadcast: Boolean = true) {
        shadowOf(usb).removeUsbDevice(device)
        // With broadcast false, the device just disappears, whereas Android sends
        // ACTION_USB_DEVICE_DETACHED whenever a device is removed.
        if (broadcast) send(UsbManager.ACTION_USB_DEVICE_DETACHED, device)
    }

    private fun send(action: String, device: UsbDevice) {
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device))
    }
}
