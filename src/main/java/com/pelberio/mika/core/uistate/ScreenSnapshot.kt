package com.pelberio.mika.core.uistate

/**
 * One reading of a screen: its elements, the app (or, on the web, the site host) it shows, and its
 * size in pixels. [isPartial] when the tree could not be read whole; [protected] when the app
 * hides its content from capture.
 */
data class ScreenSnapshot(
    val snapshotId: String,
    val packageName: String?,
    val elements: List<UiElement>,
    val screenW: Int,
    val screenH: Int,
    val web: WebInfo? = null,
    val dialog: PageDialog? = null,
    val keyboardVisible: Boolean = false,
    val isPartial: Boolean = false,
    val protected: Boolean = false,
    /** A window is in front, even when it shows no app or elements. */
    val hasWindow: Boolean = true,
    /** On the web: the page's host after the read, and whether the page moved while it was read. */
    val urlHost: String? = null,
    val urlMoved: Boolean = false,
    /** The screen changed while it was being read. */
    val changedDuringRead: Boolean = false,
) {
    val width: Int get() = screenW
    val height: Int get() = screenH
}
