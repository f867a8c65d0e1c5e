/*
 * Drives MainActivity under Robolectric against the stub camera. Most tests plug made-up cameras
 * in or out through UsbPlug, move the activity through its lifecycle with the shared controller,
 * and poll the status text, the preview bitmap or the source's queries until they match. Camera
 * callbacks and runOnUiThread blocks are queued on the main looper, so nothing reaches the views
 * until waitFor idles it. The @After step tears the activity down, and onDestroy releases its
 * source.
 */
package app.cyratec

import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import app.cyratec.host.UsbPlug
import com.herohan.uvcapp.CameraHelper
import com.serenegiant.usb.Size
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new test-class instance for each test, so each test gets its own controller;
     * the activity is created only when a test calls setup or create.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val source get() = controller.get().source
    private val status get() = controller.get().findViewById<TextView>(R.id.status)!!.text.toString()
    /**
     * The shown bitmap's size as WxH, or null while the ImageView has no drawable yet.
     */
    private val preview get() = (controller.get().findViewById<ImageView>(R.id.preview)!!.drawable as BitmapDrawable?)
        ?.bitmap?.let { "${it.width}x${it.height}" }

    /**
     * Makes up to 500 checks, about 5 s of sleeps, and idles the main looper before each one. The
     * final assertion fails with the current status as a clue.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        assertTrue("condition not met; status: $status", condition())
    }

    @After
    fun close() {
        // Runs whichever lifecycle step a test reached down to destroy.
        controller.pause().stop().destroy()
    }

    @Test
    fun startStreamsTheAttachedCameraIntoPreview() {
        UsbPlug.plugIn()
        controller.setup()
        // The preview is expected at half the snapshot's width and height: 640x360 here, while the
        // snapshot test decodes 1280x720.
        waitFor { preview == "640x360" }
        assertEquals("streaming", status)
    }

    @Test
    fun openWithoutCameraFails() {
        controller.setup()
        // With nothing plugged in, the source must report the not-found status, and there is no
        // frame to snapshot.
        waitFor { status == "USB-камера не найдена" }
        assertNull(source.snapshot())
    }

    @Test
    fun watchOpensACameraPluggedInLaterAndReportsItsDetach() {
        controller.setup()
        // The camera is plugged in after setup, so only the attach broadcast can bring it up.
        val camera = UsbPlug.plugIn()
        waitFor { status == "streaming" }
        assertEquals("USB Camera", source.deviceName)
        UsbPlug.unplug(camera)
        waitFor { status == "detached" }
        assertFalse(source.isStreaming)
        assertNull(source.deviceName)
    }

    @Test
    fun snapshotIsTheFullFrameUntilStop() {
        UsbPlug.plugIn()
        controller.setup()
        waitFor { preview != null }
        // With no width limit set, the stream is expected at 1280x720, one of the stub's three
        // listed sizes.
        assertEquals("1280x720", decodedSize(source.snapshot()!!))
        source.stop()
        assertNull(source.snapshot())
    }

    @Test
    fun maxWidthPropertyLimitsTheResolution() {
        // Of the stub's widths 640, 1280 and 1920, only 640 fits within 800, so the stream must
        // drop to 640x480.
        System.setProperty("ekzamen.maxWidth", "800")
        try {
            streamsAt640x480()
        } finally {
            // System properties outlive the test, so it is cleared for the tests that follow.
            System.clearProperty("ekzamen.maxWidth")
        }
    }

    @Test
    fun aRefusedSizeLeavesTheCameraAtItsOwnSize() {
        // refusedSizes is a shared companion set, so setPreviewSize throws for 1280x720 and the
        // helper keeps its starting 640x480. The finally block empties the set for later tests.
        CameraHelper.refusedSizes.add(Size(1280, 720, 30))
        try {
            streamsAt640x480()
        } finally {
            CameraHelper.refusedSizes.clear()
        }
    }

    @Test
    fun stopClosesAndReleaseLetsStartBuildAFreshHelper() {
        UsbPlug.plugIn()
        controller.setup()
        waitFor { status == "streaming" }
        source.stop()
        waitFor { status == "closed" }
        assertFalse(source.isStreaming)
        source.release()
        // The test expects start to work again after release. A fresh plugIn sends an attach
        // broadcast for the new helper to act on.
        source.start()
        UsbPlug.plugIn()
        waitFor { status == "streaming" && source.isStreaming }
    }

    @Test
    fun deviceQueriesFollowUsbManagerAndKeepTheRememberedCamera() {
        controller.setup()
        assertFalse(source.hasDevice())
        // With nothing plugged in, both queries come back empty.
        assertEquals(emptyList<Any>(), source.devices())
        val camera = UsbPlug.plugIn()
        waitFor { status == "streaming" }
        assertTrue(source.hasDevice())
        assertEquals(listOf(camera), source.devices())
        // With no detach broadcast, UsbManager loses the camera unnoticed, yet knownDevices must
        // still list it.
        UsbPlug.unplug(camera, broadcast = false)
        assertEquals(listOf(camera), source.knownDevices())
    }

    @Test
    fun aVanishedCameraAndARefusedPermissionAreReported() {
        val camera = UsbPlug.plugIn()
        controller.create().start()
        // The camera vanishes silently after start. The stub's openCamera then finds it missing
        // and posts onError, which becomes the error status.
        UsbPlug.unplug(camera, broadcast = false)
        controller.resume()
        waitFor { status.startsWith("Ошибка USB-камеры:") }
        // Without permission, the stub's selectDevice posts onCancel instead of opening the
        // camera.
        UsbPlug.plugIn(permission = false)
        waitFor { status == "Доступ к USB-камере не разрешён" }
    }

    /** Plugs a camera in, starts the app, and checks that it streams at 640x480: a 320x240 preview and a full snapshot. */
    private fun streamsAt640x480() {
        UsbPlug.plugIn()
        controller.setup()
        waitFor { preview == "320x240" }
        assertEquals("640x480", decodedSize(source.snapshot()!!))
    }

    /**
     * Decodes the JPEG only to read its width and height.
     */
    private fun decodedSize(jpeg: ByteArray) = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size).let { "${it.width}x${it.height}" }
}
