package com.pelberio.mika.bridge

/** One row of the persona chat timeline: a server message, or a local one shown until the server has it. */
data class OverlayChatRow(val key: String, val who: String, val text: String)

/**
 * A message sent from the overlay that the server has not yet listed. [baseline] holds the server row keys present
 * at send time, so only a later server row can confirm it.
 */
data class OverlayLocalRow(
    val id: String,
    val text: String,
    val baseline: Set<String>,
    val delivered: Boolean = false,
)
