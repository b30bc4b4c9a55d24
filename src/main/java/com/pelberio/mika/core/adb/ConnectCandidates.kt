package com.pelberio.mika.core.adb

/** How a connect went, for diagnosis: candidates from each source, whether it connected, and what the scan saw. */
data class ConnectCandidates(
    val property: Int,
    val mdns: Int,
    val cache: Int,
    val connected: Boolean,
    val scanned: Boolean,
    val scanOpen: Int,
    val scanAdb: Int,
    val manual: Boolean,
)
