// Stand-in for UVCAndroid's Size (no registry here serves the library): a camera frame size and rate.
package com.serenegiant.usb

data class Size(val width: Int, val height: Int, val fps: Int)
