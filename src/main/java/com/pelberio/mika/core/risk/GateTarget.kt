package com.pelberio.mika.core.risk

/** What the confirmation gate looks at to tell whether a call may be irreversible. */
enum class GateTarget { Interact }
