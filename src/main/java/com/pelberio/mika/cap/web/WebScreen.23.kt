package com.pelberio.mika.cap.web

import com.pelberio.mika.core.cap.web.WebPort
import com.pelberio.mika.core.uistate.UiElement

class WebScreen : WebPort {

    /**
     * Fields after scale are optional: points default to null and flags to false.
     */
    private class Target(
        val key: String, val ref: String, val element: UiElement,
        val relocatedTo: String?, val scale: Double,
        val devtools: Boolean = false,
        val point: Pair<Int, Int>? = null,
        val covered: Boolean = false,
        val cssPoint: Pair<Int, Int>? = null,
    )

}
