package com.pelberio.mika.core.memory

/** A note on a turn about a memory the run wrote; [undoToken] undoes the write, [pendingId] names an item awaiting approval. */
data class MemoryNote(
    val kind: NoteKind,
    val memoryId: String,
    val undoToken: String? = null,
    val pendingId: String? = null,
) {
    /** True when the run only said again what was already kept. */
    val strengthened: Boolean get() = kind == NoteKind.strengthened

    /** The note as shown: what happened, and the memory's words when the item is still there. */
    fun text(item: MemoryItem?): String {
        val what = when (kind) {
            NoteKind.saved -> "记住了"
            NoteKind.strengthened -> "再次确认"
            NoteKind.pending -> "待确认"
        }
        return if (item == null) what else "$what：${item.content}"
    }
}
