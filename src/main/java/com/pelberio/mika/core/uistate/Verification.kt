package com.pelberio.mika.core.uistate

/** Whether an input reads back as intended. */
enum class Verification { MATCH, MISMATCH, UNKNOWN }
