/*
 * Stand-in for the sandbox's native launcher (libmikarun.so) and proot, which are not available
 * to this build: it takes the argv that ProcRunner.argv builds for them and runs the guest command
 * directly on this machine's shell instead, in the host folder bound to the guest working directory
 * (/workspace/... or /opt/mika/skills/...); an argument that is a bound guest path (a skill's script)
 * is given as its host file. There is no rootfs and no isolation: the command sees
 * this machine's own programs and files. The --timeout and --net options are left to the caller.
 */
package com.pelberio.mika.cap.sandbox

import java.io.File

object ProotStandIn {
    /** Starts the guest command of a launcher [argv] with [env]. */
    fun start(argv: List<String>, env: Map<String, String>): Process {
        val binds = mutableMapOf<String, String>()
        var cwd = "/workspace"
        // The proot part starts after the launcher's "--"; its options end at the -w value.
        var i = argv.indexOf("--").let { if (it < 0) 0 else it + 1 }
        var command: List<String> = emptyList()
        while (i < argv.size) {
            when (argv[i]) {
                "-b" -> {
                    val spec = argv.getOrNull(i + 1).orEmpty()
                    val host = spec.substringBefore(':')
                    val guest = spec.substringAfter(':', host)
                    binds[guest] = host
                    i += 2
                }
                "-w" -> {
                    cwd = argv.getOrNull(i + 1) ?: cwd
                    command = argv.drop(i + 2)
                    break
                }
                "-r" -> i += 2
                else -> i += 1
            }
        }
        require(command.isNotEmpty()) { "no command in launcher argv" }
        val dir = hostPath(binds, cwd) ?: error("working directory $cwd is not bound")
        dir.mkdirs()
        // Whole arguments naming a bound guest path (a script under /opt/mika/skills) point at its host file.
        val hostCommand = command.map { a -> if (a.startsWith("/")) hostPath(binds, a)?.path ?: a else a }
        val pb = ProcessBuilder(hostCommand).directory(dir)
        val e = pb.environment()
        // Host programs keep the host's PATH; the guest paths in the launcher env mean nothing here.
        env.filterKeys { it != "PATH" && it != "HOME" && it != "TMPDIR" && !it.startsWith("PROOT_") }.forEach { (k, v) -> e[k] = v }
        e["HOME"] = dir.path
        binds["/workspace"]?.let { e["MIKA_WORKSPACE"] = it }
        return pb.start()
    }

    /** The host file bound at guest [path], by the longest matching bind. */
    private fun hostPath(binds: Map<String, String>, path: String): File? {
        val guest = binds.keys.filter { path == it || path.startsWith("$it/") }.maxByOrNull { it.length } ?: return null
        return File(binds.getValue(guest) + path.removePrefix(guest))
    }
}
