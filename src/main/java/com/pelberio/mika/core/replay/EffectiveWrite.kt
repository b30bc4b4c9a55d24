package com.pelberio.mika.core.replay

import com.pelberio.mika.core.tool.Verb
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

private val WRITES = setOf(
    Verb.Tap, Verb.TypeText, Verb.ClearText, Verb.Swipe, Verb.Scroll, Verb.Back, Verb.PressKey, Verb.LaunchApp,
    Verb.PhoneGesture, Verb.OpenLink,
)

/** Calls that open an app or a page: arriving is their effect. */
internal val OPENS: Set<Verb> = setOf(Verb.LaunchApp, Verb.OpenLink, Verb.Navigate)

/** Whether a call with [verb] was a write that went through and changed the screen. */
fun effectiveWrite(verb: Verb?, content: JsonObject): Boolean =
    verb in WRITES && content["ok"] == JsonPrimitive(true) && content["changed"] != JsonPrimitive(false)
