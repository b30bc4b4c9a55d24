package com.pelberio.mika.core.adb

import java.io.File

/**
 * The TCP ports this process's user listens on, from /proc/net/tcp and tcp6 (state 0A, the
 * user's uid); empty where /proc cannot be read.
 */
@Suppress("FunctionName")
fun OwnListeningPorts(): Set<Int> {
    val uid = runCatching {
        File("/proc/self/status").readLines().firstOrNull { it.startsWith("Uid:") }
            ?.split(Regex("\\s+"))?.getOrNull(1)
    }.getOrNull() ?: return emptySet()
    val out = HashSet<Int>()
    for (table in listOf("/proc/net/tcp", "/proc/net/tcp6")) {
        val lines = runCatching { File(table).readLines() }.getOrNull() ?: continue
        for (line in lines.drop(1)) {
            val f = line.trim().split(Regex("\\s+"))
            if (f.size < 8 || f[3] != "0A" || f[7] != uid) continue
            f[1].substringAfterLast(':').toIntOrNull(16)?.let { out += it }
        }
    }
    return out
}
