package com.pelberio.mika.capsule

import android.graphics.Rect

/** What the capsule's and the card's controls do. */
interface CardActions {
    fun back()
    fun tap()
    fun talk()
    fun swap()
    fun handle(r: Rect?)
    fun collapse()
    fun stop(runKey: String)
    fun takeOver(runKey: String)
    fun resume(runKey: String)
    fun handBack(runKey: String)
    fun answer(runKey: String, text: String)
    fun approve(runKey: String, requestKey: Int)
    fun decline(runKey: String, requestKey: Int)
    fun openMika(conversationId: String?)
    fun zoom(on: Boolean)
    fun finishInput()
    fun virtualPreview(on: Boolean)
    fun openInput()
    fun draft(text: String)
    fun send()
    fun freshChat(fresh: Boolean)
    fun loadEarlier()
    fun captureScreen()
    fun dropScreen()
    fun closeKeptPage()
    fun hideCapsule()
}
