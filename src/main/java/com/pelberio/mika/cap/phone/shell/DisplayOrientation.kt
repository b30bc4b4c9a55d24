package com.pelberio.mika.cap.phone.shell

/** Picks a display rotation that matches an app's orientation. */
object DisplayOrientation {
  /**
   * Rotation (0 or 1) that makes the display's orientation match the app's, or null when it
   * already matches. Square apps, square buffers and unknown app sizes are left untouched.
   */
  fun rotation(
    bufferWidth: Int,
    bufferHeight: Int,
    current: Int,
    appWidth: Int,
    appHeight: Int,
  ): Int? {
    if (appWidth <= 0 || appHeight <= 0 || appWidth == appHeight || bufferWidth == bufferHeight)
      return null
    val naturalLandscape = bufferWidth > bufferHeight
    // Odd rotations swap the natural orientation.
    val displayLandscape = if (current % 2 == 0) naturalLandscape else !naturalLandscape
    val appLandscape = appWidth > appHeight
    if (displayLandscape == appLandscape) return null
    // Rotation 0 gives the natural orientation and 1 the other; for example, a 1080x1920 buffer at
    // rotation 0 with a 1920x1080 app gives 1.
    return if (naturalLandscape == appLandscape) 0 else 1
  }
}
