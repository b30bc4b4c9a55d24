package com.pelberio.mika.core.agent

import com.pelberio.mika.core.tool.Verb
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

/** Advice for the model when its steps stop making progress. */
object StuckAdvice {
    /** Steps without progress before the first advice. */
    const val STEPS = 3

    /** The text a successful typing call put in, or null. */
    fun typedText(verb: Verb, args: JsonObject, content: JsonObject): String? {
        if (verb != Verb.TypeText) return null
        if ((content["ok"] as? JsonPrimitive)?.booleanOrNull == false) return null
        return (args["text"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
    }

    /** The advice for [state], or null while it is not stuck. */
    fun of(state: StuckState): String? {
        if (state.steps < STEPS && state.warned < 2) return null
        val typed = state.typed?.let {
            " You already typed \"${it.take(40)}\" here; check whether it was accepted before typing it again."
        }.orEmpty()
        return "The last ${state.steps} steps changed nothing here. Read the screen again, try another way " +
            "(another element, scrolling, going back), or ask the user if you cannot go on.$typed"
    }
}
