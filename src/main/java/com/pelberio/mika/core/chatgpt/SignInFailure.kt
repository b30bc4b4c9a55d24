package com.pelberio.mika.core.chatgpt

/** Why a ChatGPT sign-in did not finish. */
enum class SignInFailure { Network, Denied, Timeout, BadState, Registration, Server }
