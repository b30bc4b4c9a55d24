package com.pelberio.mika.core.userscreen

/**
 * A screen the user shared with a message: the app it showed, when it was taken, and its on-screen
 * text as [lines] with their positions. [blocked] when the app may not be shown to the model.
 */
data class UserScreen(
    val id: String,
    val packageName: String?,
    val app: String?,
    val takenAt: Long,
    val lines: List<Line>,
    val blocked: Boolean = false,
) {
    /** One piece of on-screen text at 0-999 screen coordinates. */
    data class Line(val x: Int, val y: Int, val text: String)
}
