package com.pelberio.mika.cap.sandbox

import android.content.Context
import com.pelberio.mika.core.workspace.SandboxTree
import com.pelberio.mika.core.workspace.WorkspaceFileGate
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Where the sandbox lives under the app's files: the rootfs, per-conversation workspaces, the
 * bundled skills, proot's temp folder and the /proc stand-in files; the native launcher libraries
 * come from the app's native library folder.
 */
class SandboxDirs(context: Context) {
    private val app = context.applicationContext
    val root: File = File(app.filesDir, "sandbox")
    val rootfs: File = File(root, "rootfs")
    val workspaces: File = File(root, "workspaces")
    val skills: File = File(root, "skills")
    val tmp: File = File(root, "tmp")
    val procStandIns: File = File(root, "proc")
    /** The installed rootfs version, written last by the installer. */
    val versionFile: File = File(root, "rootfs.version")

    val gate: WorkspaceFileGate = WorkspaceFileGate()
    val tree: SandboxTree = (app as? SandboxOwner)?.sandboxTree ?: SandboxTree()

    /** A native library shipped with the app. */
    fun lib(name: String): File = File(app.applicationInfo.nativeLibraryDir ?: root.path, name)

    /** The workspace folder of conversation [id]; created when missing. */
    fun workspace(id: String): File {
        require(id.isNotBlank() && '/' !in id && id != "." && id != "..") { "bad workspace id" }
        return File(workspaces, id).also { it.mkdirs() }
    }

    /** The folders proot binds into the guest must exist on the host. */
    fun ensureBindSources(workspace: File) {
        workspace.mkdirs()
        skills.mkdirs()
        tmp.mkdirs()
        procStandIns.mkdirs()
    }

    /** Erases conversation [id]'s workspace, under the tree lock. */
    suspend fun deleteWorkspace(id: String) {
        if (id.isBlank() || '/' in id || id == "." || id == "..") return
        tree.shared { withContext(Dispatchers.IO) { File(workspaces, id).deleteRecursively() } }
    }
}
