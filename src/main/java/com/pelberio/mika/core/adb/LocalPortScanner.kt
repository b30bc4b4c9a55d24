package com.pelberio.mika.core.adb

/** The network primitives of a local port scan. */
interface LocalPortScanner {
    /** The open TCP ports of [host] in [range], leaving out [skip], within [budgetMs]. */
    suspend fun openPorts(host: String, range: IntRange, skip: Set<Int>, budgetMs: Long): List<Int>

    /** Whether [host]:[port] answers like adbd's TLS connect service. */
    suspend fun speaksAdbTls(host: String, port: Int, timeoutMs: Int): Boolean
}
