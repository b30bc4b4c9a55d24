/*
 * Classifies a just-set HH:mm alarm against the system's next alarm in a fixed order: unreadable
 * gives UNKNOWN, no next alarm gives NOT_SEEN, a matching hour and minute gives VERIFIED, and only
 * then is the system alarm compared with this alarm's own next firing time.
 */
package com.pelberio.mika.core.cap.phone

import com.pelberio.mika.core.uistate.SystemActionResult

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * 判定刚设的 HH:mm 闹钟是否出现在系统的下一趟闹钟上(纯函数):
 *  - VERIFIED      : 系统下一趟闹钟的时:分 = 我的
 *  - EARLIER_FIRST : 系统下一趟早于我的下一趟 → 另有更早的闹钟先响
 *  - NOT_SEEN      : 系统没有下一趟,或下一趟不是我的也不更早
 *  - UNKNOWN       : 系统不让读 → 不作断言
 */
object AlarmCheck {

    fun of(
        hour: Int,
        minute: Int,
        res: SystemActionResult,
        zone: ZoneId = ZoneId.systemDefault(),
        now: Long = System.currentTimeMillis(),
    ): Status {
        if (!res.alarmReadable) return Status.UNKNOWN
        val fired = res.nextAlarmAfter ?: return Status.NOT_SEEN
        val at = Instant.ofEpochMilli(fired).atZone(zone)
        // Only hour and minute are compared, so a match on any day counts as VERIFIED.
        if (at.hour == hour && at.minute == minute) return Status.VERIFIED
        // 系统下一趟早于"我的下一趟" → 另有更早的;否则没看到我的。
        val mine = nextOccurrence(hour, minute, Instant.ofEpochMilli(now).atZone(zone))
        // Example: now 08:00 and alarm 07:30, so mine is tomorrow 07:30; a system alarm today at
        // 22:00 is earlier, giving EARLIER_FIRST.
        return if (fired < mine) Status.EARLIER_FIRST else Status.NOT_SEEN
    }

    /** 此刻起"我的 HH:mm 的下一趟触发时刻"(本地时区;不晚于 now 就推到明天)。 */
    private fun nextOccurrence(hour: Int, minute: Int, now: ZonedDateTime): Long {
        var t = now.withHour(hour).withMinute(minute).withSecond(0).withNano(0)
        // A time equal to now is not after it, so it also moves to the next day.
        if (!t.isAfter(now)) t = t.plusDays(1)
        return t.toInstant().toEpochMilli()
    }

    enum class Status(val wire: String) {
        VERIFIED("verified"), EARLIER_FIRST("earlier_alarm_first"),
        NOT_SEEN("not_seen"), UNKNOWN("unknown"),
    }
}
