/*
 * Stand-in for the sandbox's Linux rootfs download, which cannot be had for this build: "installs"
 * by laying out the empty folders the sandbox binds into (no Linux userland is fetched). Commands
 * then run through ProotStandIn on this machine's own shell.
 */
package com.pelberio.mika.cap.sandbox

import java.io.File

object RootfsStandIn {
    /** Fills [rootfs]; [progress] gets (done, total) steps. */
    fun install(rootfs: File, progress: (Long, Long) -> Unit) {
        val dirs = listOf("bin", "etc", "tmp", "root", "usr/bin", "dev", "proc", "sys", "workspace", "opt/mika/skills")
        dirs.forEachIndexed { i, d ->
            File(rootfs, d).mkdirs()
            progress(i + 1L, dirs.size.toLong())
        }
    }
}
