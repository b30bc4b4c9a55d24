package com.pelberio.mika.core.tool

/** A tool argument that is missing, malformed or out of range. */
class ArgError(val field: String, val msg: String) : Exception("$field: $msg")
