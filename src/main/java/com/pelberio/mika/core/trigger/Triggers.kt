/*
 * Scheduling helpers for trigger definitions that check whether the current due window is already
 * claimed, compute the next calendar instant in a time zone, reschedule a definition and list
 * upcoming fire times. upcoming feeds each calendar result back into nextCalendarAt as the next
 * lower bound, and steps interval triggers by whole intervals.
 */
package com.pelberio.mika.core.trigger

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// 日历时间的展示格式（当地时区下的 HH:mm）。
private val CALENDAR_CLOCK: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

/**
 * 该定义当前可用窗口是否已经被抢占（任意状态）。
 */
public fun TriggerDefinition.slotTaken(windows: List<TriggerWindow>): Boolean =
    windows.any { it.triggerId == id && it.dueAtMs == nextAtMs }

/**
 * 计算严格晚于 [afterMs] 的下一个日历触发时刻，使用 [zone]。
 *
 * 在 LocalDate 层面迭代（而非逐分钟），因此 DST 下的时刻变得不合法（春季
 * 前跳的 spring-forward 空洞）的某天，atZone 会把它调整到 gap
 * 之后的合法时刻。最多走 9 天（覆盖稀疏日期集合）。
 */
@Suppress("ReturnCount") // 守卫返回 + 换日循环本就呈多出口，拆分只会碎片化
public fun nextCalendarAt(
    time: String,
    zone: String,
    days: List<Int>,
    afterMs: Long,
): Long {
    val local = LocalTime.parse(time)
    val tz = ZoneId.of(zone)
    // Starting from afterMs's own local date lets a later time on that same day still match.
    var date: LocalDate = Instant.ofEpochMilli(afterMs).atZone(tz).toLocalDate()
    repeat(9) {
        val candidate: Long = date.atTime(local).atZone(tz).toInstant().toEpochMilli()
        // The days list holds ISO day-of-week numbers (Monday=1 … Sunday=7), and an empty list
        // means every day. With days=[1] and Monday's time already past, the match is found seven
        // dates later.
        if (candidate > afterMs && (days.isEmpty() || date.dayOfWeek.value in days)) {
            return candidate
        }
        date = date.plusDays(1)
    }
    // This is reached when no date within nine days matches, for example when days holds no value
    // from 1 to 7.
    error("calendar schedule has no matching day")
}

/**
 * 把该定义重新排定到 [nextAtMs]（并置 `enabled` 为 true），并从该时刻重新派生可读的 `calendarTime`。
 *
 * 间隔触发的 `calendarTime` 保持为空；日历触发会按 `calendarZone` 重写展示用的
 * `calendarTime`，未设置时区时则置空。
 */
public fun TriggerDefinition.rescheduledTo(nextAtMs: Long): TriggerDefinition {
    val zone = calendarZone
    val formatted = zone?.let { CALENDAR_CLOCK.format(Instant.ofEpochMilli(nextAtMs).atZone(ZoneId.of(it))) }
    return copy(
        nextAtMs = nextAtMs,
        enabled = true,
        calendarTime = calendarTime?.let { _ -> formatted },
    )
}

/**
 * 返回该定义在 [afterMs] 之后的最多 [count] 个触发时刻，最早在前。
 *
 * 纯函数、确定性；不查库、不改状态。日历触发会在 `calendarZone` 缺失时抛错。
 */
public fun upcoming(
    def: TriggerDefinition,
    afterMs: Long,
    count: Int,
): List<Long> {
    if (count <= 0) return emptyList()
    val out = ArrayList<Long>(count)
    val ct: String?  = def.calendarTime
    val intervalMs = def.intervalMs
    when {
        ct != null -> {
            // The stored nextAtMs is kept when it is not before afterMs. Otherwise the next
            // instant is recomputed.
            var t: Long  = if (def.nextAtMs >= afterMs) def.nextAtMs else nextCalendarAt(ct, def.calendarZone!!, def.calendarDays, afterMs)
            repeat(count) {
                out += t
                t = nextCalendarAt(ct, def.calendarZone!!, def.calendarDays, t)
            }
        }
        intervalMs != null && intervalMs > 0L -> {
            var t: Long  = def.nextAtMs
            // This lands on the first grid point strictly after afterMs. For nextAtMs=1000,
            // intervalMs=300 and afterMs=1600, it adds (600/300)*300+300=900, which gives 1900.
            if (t < afterMs) t += ((afterMs - t) / intervalMs) * intervalMs + intervalMs
            repeat(count) {
                out += t
                t += intervalMs
            }
        }
        else -> out += def.nextAtMs // 既非日历也非间隔：仅返回 nextAtMs
    }
    return out
}
