package com.pelberio.mika.core.action

import com.pelberio.mika.core.gate.Irreversible

/** The confirmation policy's word on one call. */
sealed class Decision {
    /** Go ahead. */
    data object Allowed : Decision()
    /** Go ahead, and record that the gate let it pass with [detail]. */
    data class Traced(val detail: String) : Decision()
    /** Irreversible and not confirmed yet. */
    data class Required(val hit: Irreversible) : Decision()
    /** Irreversible, and the confirmation given does not match it. */
    data class Mismatch(val hit: Irreversible, val reason: String) : Decision()
    /** Irreversible, and nobody is there to confirm it. */
    data class Denied(val hit: Irreversible) : Decision()
    /** The call's target cannot be told, so neither can whether it is irreversible. */
    data object Unresolved : Decision()
    /** The call would act on this app itself. */
    data object OwnApp : Decision()
}
