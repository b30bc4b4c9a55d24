package com.pelberio.mika.core.userscreen

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** How a shared screen is described to the model. */
object UserScreenPrompt {
    private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

    /** When the screen was taken, as local wall-clock time. */
    fun time(takenAt: Long, zone: ZoneId): String = TIME.format(Instant.ofEpochMilli(takenAt).atZone(zone))
}
