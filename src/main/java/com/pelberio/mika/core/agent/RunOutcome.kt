package com.pelberio.mika.core.agent

/** How far a finished run got, as judged after it: [wire] is its name in records. */
enum class RunOutcome(val wire: String) {
    Unknown("unknown"),
    Done("done"),
    Partial("partial"),
    NotPossible("not_possible"),
}
