package com.pelberio.mika.core.child

import com.pelberio.mika.core.run.RunId

/** What a child run handed back. */
data class ChildResult(val id: RunId, val phase: ChildPhase, val text: String, val error: String?)
