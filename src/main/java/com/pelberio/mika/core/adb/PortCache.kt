package com.pelberio.mika.core.adb

/** The ports that worked before, newest first. */
interface PortCache {
    fun endpoints(): List<Int>
    fun save(port: Int)
}
