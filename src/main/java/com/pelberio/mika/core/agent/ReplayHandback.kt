package com.pelberio.mika.core.agent

/** The source named on the note that hands a replayed route back to the model. */
const val REPLAY_SOURCE = "route replay"

/** Said when the screen after a replay could not be read. */
const val REPLAY_NO_SCREEN = "The screen could not be read after the replay; look at it before the next step."

/** Heads the screen read that follows a replay. */
const val REPLAY_SCREEN_HEADER = "This is the screen now:"
