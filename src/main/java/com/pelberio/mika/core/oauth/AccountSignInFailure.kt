package com.pelberio.mika.core.oauth

/** Why an account sign-in (xAI, OpenRouter) did not finish. */
enum class AccountSignInFailure { Network, Denied, Expired, Timeout, BadState, Server }
