/*
 * Starts the app once as a launcher would and prints what it shows. The activity named by the
 * launch intent is set up and a camera is plugged in. After about a second, the status and preview
 * size are printed, and a snapshot is written to target/run/snapshot.jpg. The camera is then
 * unplugged and the activity torn down.
 */
package app.cyratec

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import app.cyratec.host.UsbPlug
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app's start under Robolectric, the host here: launches it as Android does and plugs a camera in and out. */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The launch intent in the manifest names the class to start, and the cast to MainActivity
        // below fails if a different activity is declared.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(launcher, intent).setup()
        val activity = controller.get() as MainActivity
        val status = activity.findViewById<TextView>(R.id.status)!!
        val preview = activity.findViewById<ImageView>(R.id.preview)!!
        idle(10)
        println("status: ${status.text}")
        val camera = UsbPlug.plugIn()
        // A hundred ticks are about a second, which lets attach, open and the first frames reach
        // the views before the snapshot is read.
        idle(100)
        val shown = (preview.drawable as BitmapDrawable?)?.bitmap
        println("status: ${status.text}; preview: ${shown?.width}x${shown?.height}")
        val snapshot = activity.source.snapshot()!!
        // The path is relative to the working directory of the test run.
        File("target/run").mkdirs()
        File("target/run/snapshot.jpg").writeBytes(snapshot)
        val image = BitmapFactory.decodeByteArray(snapshot, 0, snapshot.size)
        println("snapshot: target/run/snapshot.jpg, ${image.width}x${image.height}, ${snapshot.size} bytes")
        UsbPlug.unplug(camera)
        idle(10)
        println("status: ${status.text}")
        controller.pause().stop().destroy()
    }

    /** Lets the app run for [ticks] x 10 ms. */
    private fun idle(ticks: Int) = repeat(ticks) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
