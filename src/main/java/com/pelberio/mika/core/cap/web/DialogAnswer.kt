package com.pelberio.mika.core.cap.web

import com.pelberio.mika.core.uistate.PageDialog

/** Answering a page dialog: there was none, or it was answered ([textIgnored]: the text did not apply). */
sealed class DialogAnswer {
    data object NoDialog : DialogAnswer()
    data class Answered(val dialog: PageDialog, val textIgnored: Boolean) : DialogAnswer()
}
