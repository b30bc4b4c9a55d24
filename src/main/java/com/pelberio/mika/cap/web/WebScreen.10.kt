package com.pelberio.mika.cap.web

import com.pelberio.mika.core.cap.web.DialogAnswer
import com.pelberio.mika.core.cap.web.WebPort
import com.pelberio.mika.core.cap.web.WebUrlPolicy
import com.pelberio.mika.core.uistate.ActionResult
import com.pelberio.mika.core.uistate.KeyCombo
import com.pelberio.mika.core.uistate.Verification

class WebScreen(
    private val currentTab: () -> WebTab?,
    private val host: WebHost,
    private val pool: WebTabPool? = null,
) : WebPort {

    /**
     * An InputUncertain raised while typing is reported as the shared "input_uncertain" failure
     * instead of propagating to the caller.
     */
    override suspend fun typeText(ref: String?, snapshotId: String?, text: String): ActionResult =
        try {
            typeInto(ref, snapshotId, text)
        } catch (e: InputUncertain) {
            UNCERTAIN
        }

    override suspend fun answerDialog(accept: Boolean, text: String?): ActionResult {
        val tab = currentTab()?.takeIf { !it.crashed }
            ?: return ActionResult.Failed(crashedTab()?.let { "tab_crashed" } ?: "no_tab_open")
        // A tab locked in the pool has been handed over and is left alone.
        if (pool?.isLocked(tab.id) == true) return ActionResult.Failed("handed_over")

        // The URL is read before answering so that a navigation caused by the dialog can be
        // reported as a new host.
        val before = url(tab)
        when (val answer = tab.dialogs.answer(accept, text)) {
            DialogAnswer.NoDialog -> return ActionResult.Failed("no_dialog")
            is DialogAnswer.Answered -> {
                val settled = settle(tab)
                val after = url(tab)
                val note = listOfNotNull(
                    "Answered the page's ${answer.dialog.kind} dialog (${if (accept) "accept" else "dismiss"}).",
                    "The text was not used: only an accepted prompt dialog takes text."
                        .takeIf { answer.textIgnored },
                ).joinToString(" ")
                return ActionResult.Ok(
                    newHost = after?.let(WebUrlPolicy::host)?.takeIf { before?.let(WebUrlPolicy::host) != it },
                    dialogHandled = true,
                    note = note,
                    settled = settled,
                )
            }
        }
    }

    override suspend fun pressCombo(combo: KeyCombo): ActionResult {
        val tab = when (val r = ready()) {
            is Ready.Fail -> return r.result
            is Ready.Tab -> r.tab
        }
        return verified(tab) {
            // The key is pressed over CDP first; the Android key event with the combo's meta state
            // is the fallback only when that path reports false.
            if (!cdp(tab, "key") { it.press(combo) }) {
                input(tab).key(combo.key.androidKeyCode, combo.androidMeta)
            }
            true
        }
    }

    private suspend fun typeInto(ref: String?, snapshotId: String?, text: String): ActionResult {
        val tab = when (val ready = ready()) {
            is Ready.Fail -> return ready.result
            is Ready.Tab -> ready.tab
        }
        // The tracker is taken before focusing and typing, so settling also waits on requests
        // those steps start.
        val tracker = network(tab)
        val focused = when (val f = focusField(tab, ref, snapshotId)) {
            is Focus.Fail -> return f.result
            is Focus.Ok -> f
        }
        val relocated = focused.relocatedTo

        val fieldKind = script(tab).fieldValue(null)
        if (fieldKind is FieldValue.NotAField) {
            // Without a ref nothing usable holds focus; with a ref the target itself is not
            // editable.
            return ActionResult.Failed(if (ref == null) "no_focus" else "not_editable")
        }
        val verification: Verification
        if (fieldKind is FieldValue.Password) {
            // A password is not read back: the focus is checked before writing and the
            // verification is reported as unknown.
            if (!stillFocused(tab, focused.target)) return ActionResult.Failed("focus_moved")
            write(tab, text)
            verification = Verification.UNKNOWN
        } else {
            // A null result means focus left the target during typing.
            verification = typeAndVerify(tab, text, focused.target)
                ?: return ActionResult.Failed("focus_moved")
        }

        val settled = settle(tab, tracker)
        return ActionResult.Ok(
            verification = verification,
            focusRestored = relocated != null,
            restoredNode = relocated,
            // Marks that the field was not read back.
            confidentialField = fieldKind is FieldValue.Password,
            settled = settled,
        )
    }

    private sealed interface Focus {
        class Ok(val target: Target?) : Focus {
            val relocatedTo: String? get() = target?.relocatedTo
        }

        class Fail(val result: ActionResult) : Focus
    }

    private class InputUncertain : Exception()

    private sealed interface Ready {
        class Tab(val tab: WebTab) : Ready
        class Fail(val result: ActionResult) : Ready
    }

    private companion object {
        // Returned when it cannot be told whether typed input reached the page.
        private val UNCERTAIN = ActionResult.Failed("input_uncertain")
    }
}
