package com.pelberio.mika.task

/** Where run recovery reports how an interrupted trigger run ended, keyed by its trigger window key. */
interface TriggerOutcomes {
    fun interrupted(key: String, reason: String)
    fun delivered(key: String)
    fun actionFailed(key: String, reason: String)
}
