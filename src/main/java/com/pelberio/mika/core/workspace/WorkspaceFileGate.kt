package com.pelberio.mika.core.workspace

import java.io.File
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardOpenOption

/**
 * Opens workspace files so that no link leads out of the workspace: every segment below the root
 * must be a real directory or file, never a symbolic link.
 */
class WorkspaceFileGate {
    fun openRead(root: File, rel: String): GatedFile {
        val p = resolve(root.toPath(), rel)
        if (!Files.exists(p, LinkOption.NOFOLLOW_LINKS)) throw SandboxError("file_not_found", rel, false)
        if (!Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)) throw SandboxError("not_a_file", "$rel is not a regular file", false)
        return open(p, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)
    }

    fun openWrite(root: File, rel: String, append: Boolean): GatedFile {
        val p = resolve(root.toPath(), rel)
        if (Files.exists(p, LinkOption.NOFOLLOW_LINKS) && !Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)) {
            throw SandboxError("not_a_file", "$rel is not a regular file", false)
        }
        p.parent?.let { createDirs(root.toPath(), it) }
        val mode = if (append) StandardOpenOption.APPEND else StandardOpenOption.TRUNCATE_EXISTING
        return open(p, StandardOpenOption.WRITE, StandardOpenOption.CREATE, mode, LinkOption.NOFOLLOW_LINKS)
    }

    /**
     * Creates a new file for [name] in [dir]/[sub], numbering the name (`a (2).txt`) until a free
     * one is found within [maxTries]; the name used and the open file.
     */
    fun createNumbered(dir: File, sub: String, name: String, maxTries: Int): Pair<String, GatedFile> {
        val root = dir.toPath()
        createDirs(root, resolve(root, sub))
        for (n in 1..maxTries) {
            val candidate = numbered(name, n)
            val p = resolve(root, "$sub/$candidate")
            try {
                return candidate to open(p, StandardOpenOption.WRITE, StandardOpenOption.CREATE_NEW, LinkOption.NOFOLLOW_LINKS)
            } catch (_: FileAlreadyExistsException) {
                continue
            }
        }
        throw SandboxError("no_free_name", "no free name for $name", false)
    }

    /** Creates the directory [rel] under [root] and any missing parents, through no link. */
    fun mkdirs(root: File, rel: String) = createDirs(root.toPath(), resolve(root.toPath(), rel))

    /** Makes [rel] under [root] a symbolic link to [target], replacing a link already there. */
    fun symlink(root: File, rel: String, target: String) {
        val p = resolve(root.toPath(), rel)
        p.parent?.let { createDirs(root.toPath(), it) }
        if (Files.isSymbolicLink(p)) Files.delete(p)
        else if (Files.exists(p, LinkOption.NOFOLLOW_LINKS)) throw SandboxError("exists", "$rel exists", false)
        Files.createSymbolicLink(p, Path.of(target))
    }

    private fun resolve(root: Path, rel: String): Path {
        var p = root
        for (seg in rel.split('/').filter { it.isNotEmpty() && it != "." }) {
            if (seg == "..") throw SandboxError("path_outside_workspace", rel, false)
            if (Files.isSymbolicLink(p) && p != root) throw SandboxError("symlink", "$rel goes through a link", false)
            p = p.resolve(seg)
        }
        if (p != root && Files.isSymbolicLink(p)) throw SandboxError("symlink", "$rel is a link", false)
        return p
    }

    private fun createDirs(root: Path, dir: Path) {
        var p = root
        for (seg in root.relativize(dir)) {
            p = p.resolve(seg)
            if (Files.isSymbolicLink(p)) throw SandboxError("symlink", "$p is a link", false)
            if (!Files.exists(p, LinkOption.NOFOLLOW_LINKS)) Files.createDirectory(p)
            else if (!Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) throw SandboxError("not_a_directory", "$p", false)
        }
    }

    private fun open(p: Path, vararg options: java.nio.file.OpenOption): GatedFile = try {
        GatedFile(p.fileName.toString(), FileChannel.open(p, *options), p)
    } catch (e: FileAlreadyExistsException) {
        throw e
    } catch (e: NoSuchFileException) {
        throw SandboxError("file_not_found", e.file, false)
    } catch (e: IOException) {
        throw SandboxError("io_error", e.message)
    }

    companion object {
        /** [name] with number [n] before its extension; the first is [name] itself. */
        fun numbered(name: String, n: Int): String {
            if (n <= 1) return name
            val dot = name.lastIndexOf('.').takeIf { it > 0 } ?: return "$name ($n)"
            return name.substring(0, dot) + " ($n)" + name.substring(dot)
        }
    }
}
