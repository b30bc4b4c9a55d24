package com.pelberio.mika.chat

/** A file a run shared in a turn: its shown [name], [size] in bytes, where it was saved and its content uri. */
data class SharedFile(
    val name: String,
    val size: Long,
    val savedAs: String,
    val uri: String,
)

/** Which conversation the chat screen shows: a fresh one not yet written, or an open one by [Open.id]. */
sealed interface CurrentChat {
    data object Fresh : CurrentChat
    data class Open(val id: String) : CurrentChat
}

/** The page a page conversation started from. */
data class PageOrigin(val url: String, val host: String, val title: String)

/**
 * Where a branch came from: the [parentId] conversation at [parentTurn], taken after that turn
 * ([afterTurn]) or before it, at [at] millis.
 */
data class BranchOrigin(
    val parentId: String,
    val parentTurn: Int,
    val afterTurn: Boolean,
    val at: Long,
)

/** What deleting a conversation touches: whether it is running now and how many schedules it owns. */
data class DeleteImpact(val isRunning: Boolean, val schedules: Int)

/**
 * How a branch's inbox copy went: [copied] files, [skipped] entries, and [truncated] when the size
 * cap stopped the copy (then nothing was copied).
 */
data class BranchCopyResult(
    val copied: Int,
    val skipped: Int = 0,
    val truncated: Boolean = false,
)

/** Copies a conversation's workspace inbox into a branch. */
interface BranchWorkspace {
    /** Null when there was nothing to copy or the copy failed. */
    suspend fun copyInbox(
        sourceId: String,
        targetId: String,
        maxBytes: Long = DEFAULT_MAX_BYTES,
    ): BranchCopyResult?

    companion object {
        /** The inbox copy cap: 200 MiB. */
        const val DEFAULT_MAX_BYTES: Long = 200L * 1024 * 1024
    }
}
