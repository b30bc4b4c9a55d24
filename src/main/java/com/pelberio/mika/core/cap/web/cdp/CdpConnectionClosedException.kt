package com.pelberio.mika.core.cap.web.cdp

/** The DevTools connection closed before the command was answered. */
class CdpConnectionClosedException(reason: String?) : Exception("devtools connection closed: ${reason ?: "closed"}")
