package com.pelberio.mika.core.adb

/** A host and port where adbd may listen. */
data class AdbEndpoint(val host: String, val port: Int)
