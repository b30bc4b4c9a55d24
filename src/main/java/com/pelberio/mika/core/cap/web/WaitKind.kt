package com.pelberio.mika.core.cap.web

/** What web_wait_for waits for. */
enum class WaitKind { TEXT_PRESENT, TEXT_ABSENT, URL_CONTAINS, NETWORK_IDLE }
