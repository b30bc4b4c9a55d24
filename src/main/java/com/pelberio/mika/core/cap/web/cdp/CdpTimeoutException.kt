package com.pelberio.mika.core.cap.web.cdp

/** A DevTools command got no answer in time; a late answer may still come. */
class CdpTimeoutException(method: String, timeoutMs: Long) : Exception("$method: no answer in $timeoutMs ms")
