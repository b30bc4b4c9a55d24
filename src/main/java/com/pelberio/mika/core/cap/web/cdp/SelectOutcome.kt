package com.pelberio.mika.core.cap.web.cdp

/** Choosing an option in a drop-down. */
sealed class SelectOutcome {
    /** [text] is selected now; [changed] when it was not before; [byScript] when keys could not do it. */
    data class Selected(val text: String, val changed: Boolean, val byScript: Boolean) : SelectOutcome()
    data object NotASelect : SelectOutcome()
    data object Disabled : SelectOutcome()
    data class OptionDisabled(val text: String) : SelectOutcome()
    data class NotApplied(val text: String) : SelectOutcome()
    data class NoSuchOption(val available: List<String>) : SelectOutcome()
}
