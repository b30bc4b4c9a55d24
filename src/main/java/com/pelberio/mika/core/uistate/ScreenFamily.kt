package com.pelberio.mika.core.uistate

/** Which kind of screen the tools act on; it changes how messages name it. */
enum class ScreenFamily { Phone, Web }
