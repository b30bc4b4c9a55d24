package com.pelberio.mika.core.uistate

/** What a run marked for the apps it leaves open on its display: the packages in [keep] stay open for the user. */
data class AfterTaskMarks(val keep: Set<String> = emptySet())
