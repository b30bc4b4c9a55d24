package com.pelberio.mika.core.access

/** The app access rules in force, read afresh on every call. */
fun interface AppAccessPolicy {
    fun current(): AppAccessState
}
