package com.pelberio.mika.core.adb

/** What a local port scan found: the endpoints that spoke adb's TLS, and how many ports were open and how many spoke adb. */
data class ScanResult(val endpoints: List<AdbEndpoint>, val open: Int, val adb: Int) {
    val ports: List<Int> get() = endpoints.map { it.port }
}
