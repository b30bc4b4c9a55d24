package com.pelberio.mika.core.uistate

/** An input stopped during its dwell, for [code] (the screen changed, the user touched it…). */
class DwellStop(val code: String, message: String? = null) : Exception(message ?: code)
