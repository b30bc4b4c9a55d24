package com.pelberio.mika.core.workspace

/** A workspace file operation refused or failed, for [code]; [recoverable] when trying again may help. */
class SandboxError(val code: String, message: String? = null, val recoverable: Boolean = true) : Exception(message ?: code)
