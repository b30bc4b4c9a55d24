package com.pelberio.mika.chat

import android.content.Context
import com.pelberio.mika.cap.sandbox.SandboxDirs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The real branch workspace over the production sandbox: copies only the
 * source conversation's `inbox` dir into the target's. The pure engine is
 * [copyInboxTree].
 */
class AndroidBranchWorkspace(private val dirs: SandboxDirs) : BranchWorkspace {

    constructor(context: Context) : this(SandboxDirs(context))

    override suspend fun copyInbox(
        sourceId: String,
        targetId: String,
        maxBytes: Long,
    ): BranchCopyResult? = dirs.tree.shared {
        // copyInboxTree does blocking file reads and writes, so it runs on the IO dispatcher
        // instead of tying up the caller's thread.
        withContext(Dispatchers.IO) {
            copyInboxTree(
                source = dirs.workspace(sourceId),
                target = dirs.workspace(targetId),
                maxBytes = maxBytes,
            )
        }
    }
}
