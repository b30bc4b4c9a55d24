package com.pelberio.mika.core.vision

/** The screen cannot be looked at now, for [reason]. */
class ScreenUnavailable(val reason: String, message: String) : Exception(message)
