package com.pelberio.mika.core.uistate

/** A screen the run acts on: the phone or a web page, by [id]. */
data class Surface(val id: String, val screen: ScreenPort) {
    companion object {
        const val PHONE = "phone"
        const val WEB = "web"
    }
}
