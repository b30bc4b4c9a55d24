package com.pelberio.mika.core.shell

/**
 * At start: was accessibility lost since the last run? Enabled but not connected within the wait
 * means the system holds it stuck; not enabled although it was seen working before means the
 * system turned it off. Null when nothing was lost.
 */
object A11yStartCheck {
    fun loss(initial: A11yObservation, connected: Boolean, seen: Boolean): String? = when {
        connected -> null
        initial.enabled -> "not_connected"
        seen -> "disabled"
        else -> null
    }
}
