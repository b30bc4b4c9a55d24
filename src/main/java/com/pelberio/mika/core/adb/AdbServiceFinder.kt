package com.pelberio.mika.core.adb

/** Finds the wireless-debugging connect ports this device announces over mDNS. */
interface AdbServiceFinder {
    suspend fun serviceEndpoints(timeoutMs: Long): List<Int>
}
