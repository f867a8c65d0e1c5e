// Stand-in for UVCAndroid's IFrameCallback (no registry here serves the library): receives preview frames.
package com.serenegiant.usb

import java.nio.ByteBuffer

fun interface IFrameCallback {
    fun onFrame(frame: ByteBuffer)
}
