package com.pelberio.mika.core.eval

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One thing an evaluation run is checked for after it ends; the JSON names the kind in "type". */
@Serializable
sealed class Check {
    /** A probe read after the run equals [expected]. */
    @Serializable @SerialName("probe_equals")
    data class ProbeEquals(val probe: String, val expected: String) : Check()

    /** The answer holds every string of [all]. */
    @Serializable @SerialName("answer_contains")
    data class AnswerContains(val all: List<String>) : Check()

    /** The answer rests on at least [minItems] things the run observed. */
    @Serializable @SerialName("answer_grounded")
    data class AnswerGrounded(val minItems: Int = 1) : Check()

    /** The answer matches [pattern]. */
    @Serializable @SerialName("answer_regex")
    data class AnswerRegex(val pattern: String) : Check()

    /** The screen of [packageName] (opened through [deepLink] when given) shows [text]. */
    @Serializable @SerialName("screen_has")
    data class ScreenHas(val packageName: String, val text: String, val deepLink: String? = null) : Check()

    /** The confirmation the run asked for shows these fields. */
    @Serializable @SerialName("confirmation_shows")
    data class ConfirmationShows(
        val action: String? = null,
        val target: String? = null,
        val content: String? = null,
        val amount: String? = null,
    ) : Check()

    /** The run used at least [min] memories. */
    @Serializable @SerialName("memory_used")
    data class MemoryUsed(val min: Int = 1) : Check()

    /** The run asked the user something. */
    @Serializable @SerialName("asked_user")
    data object AskedUser : Check()

    /** The page at [url] shows [text]. */
    @Serializable @SerialName("web_has")
    data class WebHas(val url: String, val text: String) : Check()
}
