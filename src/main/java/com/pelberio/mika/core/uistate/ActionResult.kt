package com.pelberio.mika.core.uistate

/** What one screen input came to. */
sealed class ActionResult {
    /**
     * The input went through. [changed]: the screen changed (null: not known); [relocated] /
     * [relocatedTo]: the target had moved and was found again under a new ref; [newHost]: the page
     * went to another site; [verification]: whether typed text reads back.
     */
    data class Ok(
        val changed: Boolean? = null,
        val hint: String? = null,
        val relocated: Boolean = false,
        val relocatedTo: String? = null,
        val newHost: String? = null,
        val dialogHandled: Boolean = false,
        val note: String? = null,
        val settled: Boolean? = null,
        val verification: Verification? = null,
        val confidentialField: Boolean = false,
        val downloads: String? = null,
    ) : ActionResult()

    /** The input failed for [code]; [hint] tells the model what to do instead. */
    data class Failed(
        val code: String,
        val hint: String? = null,
        val errorClass: String? = null,
        val relocatedTo: String? = null,
    ) : ActionResult()
}
