package com.pelberio.mika.core.net

/** How the configured proxy failed: not reached (or not forwarding), or refused the credentials (407). */
enum class ProxyFailure { Unreachable, AuthFailed }
