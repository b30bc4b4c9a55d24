package com.pelberio.mika.core.shell

/** Runs one shell command through the built-in shell; its output, or an error. */
fun interface ShellCommandRunner {
    suspend fun run(command: String): Result<String>
}
