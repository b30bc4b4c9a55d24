package com.pelberio.mika.core.vision

/** The prompts for locating an element by sight: where it is, then a yes/no check on the marked frame. */
internal val PROMPTS: Pair<String, String> = Pair(
    "You look at a phone screenshot and find the one element the user describes. Answer with JSON only: " +
        "{\"bbox_2d\": [left, top, right, bottom], \"seen\": \"text written on the element, if any\"} with " +
        "coordinates from 0 to 1000 across and down the image. If the element is not on the screen or more " +
        "than one element fits, answer null.",
    "The red frame in this screenshot marks one element. Is it {target}? Answer yes or no.",
)

/** The prompt for describing a screen against what the user wants to do. */
internal const val DESCRIBE_PROMPT =
    "You describe a phone screenshot for someone who cannot see it and wants to get a task done. Say which " +
        "app and page it shows, what can be done there, and where the controls that matter for the task are " +
        "(top, middle, bottom, left, right). Quote visible text exactly. Do not guess what is not visible."

/** A yes in a confirmation reply. */
internal val YES = Regex("(?i)^\\W*(yes|是|对)")

/** The text the model said it saw in the box. */
internal val SEEN = Regex("\"seen\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"")

/** A `bbox_2d` array of four numbers. */
internal val BBOX_2D = Regex("\"bbox_2d\"\\s*:\\s*\\[\\s*(-?[0-9.]+)\\s*,\\s*(-?[0-9.]+)\\s*,\\s*(-?[0-9.]+)\\s*,\\s*(-?[0-9.]+)\\s*]")

/** A bare array of four numbers. */
internal val BARE_BOX = Regex("\\[\\s*(-?[0-9.]+)\\s*,\\s*(-?[0-9.]+)\\s*,\\s*(-?[0-9.]+)\\s*,\\s*(-?[0-9.]+)\\s*]")

/** Any run of four numbers in brackets. */
internal val FOUR_NUMBERS = Regex("\\[\\s*-?[0-9.]+\\s*,\\s*-?[0-9.]+\\s*,\\s*-?[0-9.]+\\s*,\\s*-?[0-9.]+\\s*]")

/** How many bits two image hashes differ in. */
internal fun hamming(a: Long, b: Long): Int = java.lang.Long.bitCount(a xor b)
