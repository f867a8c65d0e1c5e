// Stand-in for UVCAndroid's CameraException (no registry here serves the library).
package com.herohan.uvcapp

class CameraException(message: String) : Exception(message)
