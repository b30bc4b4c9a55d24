package com.pelberio.mika.core.uistate

/** Where an element from an older snapshot is in a fresh one. */
sealed class Relocation {
    data class Found(val index: Int, val score: Double) : Relocation()
    data object Ambiguous : Relocation()
    data object Gone : Relocation()
}
