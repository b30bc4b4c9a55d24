/*
 * Typed failures for remote task operations, each pairing an exception message with a Code
 * category. The fixed subclasses set both values, while General lets the caller choose any code
 * and message.
 */
package com.pelberio.mika.core.remote

sealed class RemoteTaskError(
    val code: Code,
    message: String,
) : Exception(message) {
    enum class Code { INVALID_ARGUMENT, NOT_FOUND, GONE, CONFLICT, UNAVAILABLE }

    class NoSuchTask(val id: String) : RemoteTaskError(Code.NOT_FOUND, "No remote task with id $id")

    /**
     * NeedsPhone and QuestionClosed both use CONFLICT, so only the message or the type tells them
     * apart.
     */
    class NeedsPhone : RemoteTaskError(
        Code.CONFLICT,
        "This step needs the user on the phone and cannot be answered remotely. " +
            "xingling has shown its usual notification there; keep waiting or cancel the task.",
    )

    class QuestionClosed : RemoteTaskError(
        Code.CONFLICT,
        "The question is no longer open; check the task's status.",
    )

    class BadConversation : RemoteTaskError(
        Code.INVALID_ARGUMENT,
        "conversation must be one returned by an earlier remote task (looks like mcp-<uuid>)",
    )

    class General(code: Code, message: String) : RemoteTaskError(code, message)
}
