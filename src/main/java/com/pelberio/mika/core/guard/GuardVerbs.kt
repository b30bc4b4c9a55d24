package com.pelberio.mika.core.guard

import com.pelberio.mika.core.tool.Verb

/** Calls that only look at the screen to work out what is wrong; they never count as repeats. */
val DIAGNOSTIC_VERBS: Set<Verb> = setOf(Verb.Diagnose, Verb.Screenshot, Verb.ViewPastScreens)

/** Calls that read the page or screen; reading the same thing again and again is a read loop. */
val PAGE_READ_VERBS: Set<Verb> = setOf(
    Verb.Observe, Verb.ListElements, Verb.ReadPage, Verb.PhoneFind, Verb.PhoneExtract, Verb.Query, Verb.Describe,
    Verb.Collect,
)
