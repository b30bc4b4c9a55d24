package com.pelberio.mika.core.cap.phone

import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

/** Calendar times as the model gives them: local wall-clock `yyyy-MM-ddTHH:mm`, or a date for all-day events. */
object CalendarTime {
    /** [text] in [zone] as epoch ms; null when it does not fit the format ([allDay]: a date). */
    fun parse(text: String, allDay: Boolean, zone: ZoneId): Long? = runCatching {
        val t = text.trim()
        if (allDay) LocalDate.parse(t.take(10)).atStartOfDay(zone).toInstant().toEpochMilli()
        else LocalDateTime.parse(t).atZone(zone).toInstant().toEpochMilli()
    }.getOrNull()

    /** The end when none is given: an hour after the start, a day for all-day events. */
    fun defaultEnd(startMs: Long, allDay: Boolean): Long =
        startMs + if (allDay) Duration.ofDays(1).toMillis() else Duration.ofHours(1).toMillis()
}
