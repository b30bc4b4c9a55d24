package com.pelberio.mika.core.cap.web.cdp

/** The page answered a DevTools command with an error. */
class CdpException(val method: String, val code: Int, message: String) : Exception("$method: $message ($code)")
