package com.pelberio.mika.ui.viewer

import android.graphics.Bitmap

private sealed interface Loaded {
    /** @param truncated 内容是否被截断。 */
    data class Text(val text: String, val truncated: Boolean) : Loaded

    /**
     * Not a data class, so equality is by reference, not by bitmap contents.
     */
    class Picture(val bitmap: Bitmap) : Loaded

    data class Html(val html: String) : Loaded
}
