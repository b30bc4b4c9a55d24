package com.pelberio.mika.core.chatgpt

/** A ChatGPT sign-in that failed; [code] is the server's own error code, when it gave one. */
class SignInException(
    val reason: SignInFailure,
    message: String = "",
    cause: Throwable? = null,
    val code: String? = null,
) : Exception(message.ifEmpty { "ChatGPT sign-in failed: $reason" }, cause)
