package com.pelberio.mika.cap.sandbox

import com.pelberio.mika.chat.ConversationSummary
import com.pelberio.mika.core.workspace.SandboxTree
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The application holds one sandbox state and one workspace tree lock for the process. */
interface SandboxOwner {
    val sandboxState: SandboxState
    val sandboxTree: SandboxTree
}

/** What an attachment import did: the guest paths added with their sizes, and the names refused. */
data class ImportResult(
    val added: List<Pair<String, Long>>,
    val rejected: List<String>,
)

/** The free space of the sandbox's volume, read fresh on every call. */
class WorkspaceSize(private val sandbox: AndroidSandbox) : () -> Long {
    override fun invoke(): Long = sandbox.freeBytes()
}

/** One workspace folder on disk: its [dirName] (the conversation id), its [bytes], and whether a run uses it now. */
data class WorkspaceUsage(val dirName: String, val bytes: Long, val busy: Boolean)

/** The sandbox's disk use, one row per workspace. */
data class SandboxUsage(val workspaces: List<WorkspaceUsage>)

/**
 * Reads and clears workspace usage. [conversations] gives the known chats (a workspace whose chat
 * is gone still shows), [active] the conversations with a run now (their workspaces are busy).
 */
class SandboxUsageReader(
    private val dirs: SandboxDirs,
    private val conversations: () -> List<ConversationSummary>,
    private val active: () -> Collection<String>,
) {
    suspend fun read(): SandboxUsage = withContext(Dispatchers.IO) {
        val busy = active().toSet()
        val known = conversations().map { it.id }.toSet()
        val folders = dirs.workspaces.listFiles()?.filter { it.isDirectory }.orEmpty()
        SandboxUsage(
            folders.map { WorkspaceUsage(it.name, sizeOf(it), it.name in busy) }
                // Workspaces of existing chats first, largest first within each group.
                .sortedWith(compareBy<WorkspaceUsage> { it.dirName !in known }.thenByDescending { it.bytes }),
        )
    }

    suspend fun load(): SandboxUsage = read()

    /** Deletes one workspace unless a run is using it. */
    suspend fun clear(dirName: String) {
        if (dirName in active()) return
        dirs.deleteWorkspace(dirName)
    }

    suspend fun clearWorkspace(w: WorkspaceUsage) = clear(w.dirName)

    /** Deletes every workspace no run is using. */
    suspend fun clearAll() {
        val busy = active().toSet()
        dirs.workspaces.listFiles()?.filter { it.isDirectory && it.name !in busy }?.forEach { dirs.deleteWorkspace(it.name) }
    }

    companion object {
        /** Bytes under [dir], links not followed. */
        fun sizeOf(dir: File): Long =
            dir.walkTopDown().onEnter { !java.nio.file.Files.isSymbolicLink(it.toPath()) }
                .filter { it.isFile }.sumOf { it.length() }
    }
}
