package com.pelberio.mika.chat

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.util.UUID

/** The only subtree a branch copies. */
private const val INBOX = "inbox"

/**
 * Copies a conversation's `inbox` subtree from [source] into [target] for a
 * new branch. Only source-side links are detected; target writes always stay
 * inside the target workspace.
 *
 * Files are copied into `<target>/.inbox-tmp-<uuid>/` and renamed into
 * `<target>/inbox` only when the whole tree copied within budget — a cap
 * breach or any IO failure leaves the target without an `inbox` dir. Returns
 * null when there is no usable source inbox or on IO failure. An existing
 * `inbox` (or link) in the target is refused without deleting anything.
 */
fun copyInboxTree(
    source: File,
    target: File,
    maxBytes: Long,
): BranchCopyResult? {
    val srcInbox = File(source, INBOX)
    if (!srcInbox.isDirectory || Files.isSymbolicLink(srcInbox.toPath())) {
        // No inbox dir, or the inbox itself is a link: never traverse it.
        return null
    }
    // Canonical, so it matches the canonical child paths that walk compares against it.
    val srcRoot = srcInbox.canonicalFile.toPath()
    if (!target.isDirectory && !target.mkdirs()) {
        return null
    }
    val dest = File(target, INBOX)
    // exists() follows links and is false for a dangling one, so the link check is needed too.
    if (dest.exists() || Files.isSymbolicLink(dest.toPath())) {
        // Inconsistent target: refuse WITHOUT deleting an inbox we don't own.
        return BranchCopyResult(0, 1)
    }
    // A random name avoids reusing a leftover temp dir, which would make mkdirs fail.
    val tmp = File(target, ".$INBOX-tmp-${UUID.randomUUID()}")
    if (!tmp.mkdirs()) {
        return null
    }
    val tmpRoot = tmp.canonicalFile.toPath()

    var copied = 0
    var skipped = 0
    var bytes = 0L
    var truncated = false

    fun walk(dir: File, rel: Path) {
        val children = dir.listFiles()?.sortedBy { it.name }
            ?: throw IOException("cannot list: $dir")
        for (child in children) {
            // Checked before each child so a breach deep in the tree also stops every enclosing
            // walk.
            if (truncated) return
            if (Files.isSymbolicLink(child.toPath())) {
                skipped++ // links are recorded as omitted, never followed
                continue
            }
            val real = child.canonicalFile.toPath()
            if (!real.startsWith(srcRoot)) {
                skipped++ // source-side escape: never followed, never copied
                continue
            }
            val dst = tmpRoot.resolve(rel.resolve(child.name)).normalize()
            if (!dst.startsWith(tmpRoot)) {
                skipped++ // defense-in-depth against weird names (e.g. "..")
                continue
            }
            when {
                child.isDirectory -> {
                    mkdirs(dst)
                    walk(child, rel.resolve(child.name))
                }
                child.isFile -> {
                    // Passes the remaining budget: with maxBytes 100 and 60 already copied, a
                    // 50-byte file returns null.
                    val written = copyFile(child, dst, maxBytes - bytes)
                    if (written == null) {
                        truncated = true // budget breach: stop, copy nothing
                        return
                    }
                    bytes += written
                    copied++
                }
                else -> skipped++ // devices, fifos, sockets: not materialized
            }
        }
    }

    try {
        walk(srcInbox, Paths.get(""))
    } catch (e: Exception) {
        // Any failure, including a listing or copy error deep in walk, discards the partial tree.
        tmp.deleteRecursively()
        return null
    }
    if (truncated) {
        tmp.deleteRecursively()
        return BranchCopyResult(0, truncated = true)
    }
    // Renaming last means the target gets either the whole inbox or none of it.
    if (!tmp.renameTo(dest)) {
        tmp.deleteRecursively()
        return null
    }
    return BranchCopyResult(copied, skipped)
}

/** Creates the directory and its parents; succeeds when it already exists. */
private fun mkdirs(path: Path) {
    val f = path.toFile()
    if (!f.isDirectory && !f.mkdirs()) throw IOException("cannot create directory: $path")
}

/**
 * Copies one file to [dest]. Returns the bytes written, or null as soon as
 * the copy would exceed [max] bytes.
 */
private fun copyFile(source: File, dest: Path, max: Long): Long? {
    dest.parent?.let { mkdirs(it) }
    var total = 0L
    Files.newInputStream(source.toPath()).use { input ->
        Files.newOutputStream(dest, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE).use { output ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                total += n
                // Checked before writing, so no chunk past the cap reaches disk; the caller
                // deletes the partial file with tmp.
                if (total > max) return null
                output.write(buf, 0, n)
            }
        }
    }
    return total
}
