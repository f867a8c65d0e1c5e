/*
 * Connects the activity's lifecycle to a UvcSource: onCreate builds it with callbacks that put
 * decoded JPEG frames and status text on screen, onStart opens it, onStop stops it and onDestroy
 * releases it.
 */
package app.cyratec

import android.app.Activity
import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

/** Shows the USB camera's states and preview frames. */
class MainActivity : Activity() {
    lateinit var source: UvcSource

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val preview = findViewById<ImageView>(R.id.preview)!!
        val status = findViewById<TextView>(R.id.status)!!
        // runOnUiThread lets the source call these from any thread, and the same lambda is passed
        // for both status arguments.
        val show = { text: String -> runOnUiThread { status.text = text } }
        source = UvcSource(this, { jpeg ->
            val bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
            runOnUiThread { preview.setImageBitmap(bitmap) }
        }, show, show)
    }

    override fun onStart() {
        super.onStart()
        source.open()
    }

    override fun onStop() {
        source.stop()
        super.onStop()
    }

    override fun onDestroy() {
        source.release()
        super.onDestroy()
    }
}
