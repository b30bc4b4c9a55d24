package com.pelberio.mika.cap.sandbox

import com.pelberio.mika.core.knowledge.GuideCatalog
import java.io.File

/** Writes the scripts bundled with the app's skills into the sandbox's skills folder. */
object SkillsSync {
    /** The bundled script files, path to bytes. */
    fun bundled(): Map<String, ByteArray> = cached ?: GuideCatalog.loadBundled().scriptFiles().also { cached = it }

    @Volatile private var cached: Map<String, ByteArray>? = null

    /** Writes every changed file; stops early once [stillReady] is false. Returns how many were written. */
    fun sync(dirs: SandboxDirs, stillReady: () -> Boolean): Int {
        var written = 0
        for ((path, bytes) in bundled()) {
            if (!stillReady()) break
            if (path.startsWith("/") || ".." in path.split('/')) continue
            val f = File(dirs.skills, path)
            if (f.isFile && f.readBytes().contentEquals(bytes)) continue
            f.parentFile?.mkdirs()
            f.writeBytes(bytes)
            written++
        }
        return written
    }
}
