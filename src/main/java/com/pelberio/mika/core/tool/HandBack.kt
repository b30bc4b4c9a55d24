package com.pelberio.mika.core.tool

/** The user's hand-back after a takeover; [finishedMyself] when the user finished the task too. */
data class HandBack(val outcome: HandBackOutcome, val finishedMyself: Boolean = false)
