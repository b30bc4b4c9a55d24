package com.pelberio.mika.core.cap.web

/** The page has no DevTools connection, which the call needs. */
class DevtoolsUnavailable : Exception("devtools unavailable")
