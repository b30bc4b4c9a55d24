package com.pelberio.mika.core.shell

/** Runs one shell command through the built-in shell (a blocking call); its output, or an error. */
fun interface ShellCommandRunner {
    fun run(command: String): Result<String>
}
