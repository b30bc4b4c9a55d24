package com.pelberio.mika.core.action

/** Which screen frames a call keeps: handed to the caller, saved when the screen changed, or none. */
enum class Frames { Caller, WhenChanged, None }
