package com.pelberio.mika.capsule

/** What the capsule (or a note on it, or a thread note) is showing. */
enum class CapsuleKind {
    /** Nothing runs: the capsule only offers talk and the chat card. */
    Idle,
    /** A run is working on its own. */
    Working,
    /** A run waits on the user: an answer, an approval or a takeover. */
    Waiting,
    /** The user has the screen during a takeover; only the hand-back bar shows. */
    HandedOver,
    /** A kept page from a finished run is still open. */
    Kept,
    Done,
    Failed,
}
