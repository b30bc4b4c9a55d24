package com.pelberio.mika.core.action

import com.pelberio.mika.core.tool.Verb

/** What the verbs of calls do to the device. */
object ClassifiedRisk {
    private val CHANGING = setOf(
        Verb.Tap, Verb.TypeText, Verb.ClearText, Verb.Swipe, Verb.Back, Verb.PressKey, Verb.LaunchApp,
        Verb.PhoneGesture, Verb.Navigate, Verb.OpenLink, Verb.Interact, Verb.SetAlarm, Verb.SetTimer,
        Verb.AddCalendarEvent, Verb.ShareText, Verb.ShareFile,
    )

    /** Whether a successful call with [verb] changes the device's state. */
    fun changesState(verb: Verb?): Boolean = verb in CHANGING
}
