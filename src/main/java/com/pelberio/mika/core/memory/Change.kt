package com.pelberio.mika.core.memory

/** One write to the store: the item as it is now, what kind of write it was, and the token that undoes it. */
data class Change(
    val item: MemoryItem,
    val kind: NoteKind,
    val undoToken: String? = null,
)
