/*
 * Routes each card control either to TaskService or to CapsuleController. TaskService calls pass
 * the run key, so each call targets that one run. Taking over and opening Mika also fold the card
 * afterward through collapse. Hiding the capsule switches its mode off and then shows a hint
 * toast. Input edits replace controller.inputUi with a copy that changes only one field (the text
 * or the screen), so the rest of the draft stays intact.
 */
package com.pelberio.mika.capsule

import android.graphics.Rect
import android.widget.Toast
import com.pelberio.mika.core.cap.web.KeptPageClose
import com.pelberio.mika.task.TaskService

/**
 * How the card's controls act on the controller: run controls forward to [TaskService], the rest to [CapsuleController].
 */
internal class CapsuleControllerActions(private val controller: CapsuleController) : CardActions {
    override fun back() = controller.back()
    override fun tap() = controller.tapCapsule()
    override fun talk() = controller.toggleTalk()
    override fun swap() = controller.swapSide()
    override fun handle(r: Rect?) = controller.onHandle(r)
    override fun handBack(runKey: String) = TaskService.handBack(controller.context, runKey = runKey)
    override fun collapse() = controller.collapse()
    override fun stop(runKey: String) = TaskService.cancel(controller.context, runKey)
    override fun takeOver(runKey: String) {
        // The wait key comes from the controller's run for this key; if there is no such run or it
        // has no takeover, null is passed on.
        TaskService.takeOver(controller.context, controller.runFor(runKey)?.takeover?.waitKey, runKey = runKey)
        collapse()
    }
    override fun resume(runKey: String) = TaskService.resume(controller.context, runKey)
    override fun answer(runKey: String, text: String) = TaskService.answer(controller.context, text, runKey)
    override fun approve(runKey: String, requestKey: Int) = TaskService.approve(controller.context, requestKey, runKey)
    override fun decline(runKey: String, requestKey: Int) = TaskService.decline(controller.context, requestKey, runKey)
    override fun openMika(conversationId: String?) {
        controller.open(conversationId)
        collapse()
    }
    override fun zoom(on: Boolean) = controller.zoom(on)

    override fun finishInput() = controller.closeInput()

    override fun virtualPreview(on: Boolean) {
        // The flag is set before refresh so the redraw already sees the new preview state.
        controller.personaPreview = on
        controller.refresh()
    }

    override fun openInput() = controller.openInput()
    override fun draft(text: String) {
        controller.inputUi = controller.inputUi.copy(text = text)
    }

    override fun send() = controller.send()
    override fun freshChat(fresh: Boolean) = controller.freshChat(fresh)
    override fun loadEarlier() = controller.loadEarlier()

    override fun captureScreen() = controller.captureForCard()
    override fun dropScreen() {
        // Clearing the screen field drops only the captured screen, and any typed text stays.
        controller.inputUi = controller.inputUi.copy(screen = null)
    }

    // Closes the kept page on the user's behalf, then folds the card.
    override fun closeKeptPage() {
        controller.keeper.close(KeptPageClose.User)
        collapse()
    }
    override fun hideCapsule() {
        controller.flags.setCapsuleMode(CapsuleMode.Off)
        Toast.makeText(controller.context, CardCopy.hiddenHint(), Toast.LENGTH_LONG).show()
    }
}
