/*
 * Exposes an agent tool that creates timed plans for the current conversation and manages the
 * plans that already exist. execute first requires a conversation id and then branches on op.
 * Every op other than create goes through ctx.config.scheduleAdmin, either to list plans or to
 * change one plan by triggerId. create checks the goal, timing, weekdays, condition and reminder,
 * builds a TriggerDefinition and passes it to ctx.config.scheduleTrigger. Validation failures come
 * back as a JSON object with a reason string rather than as exceptions.
 */
package com.pelberio.mika.core.general

import com.pelberio.mika.core.action.ActionRisk
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.bool
import com.pelberio.mika.core.tool.int
import com.pelberio.mika.core.tool.okObj
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.tool.strArray
import com.pelberio.mika.core.trigger.TriggerDefinition
import com.pelberio.mika.core.trigger.nextCalendarAt
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.util.Locale
import java.util.UUID

object ScheduleTask : AgentTool {
    override val verb = Verb.ScheduleTask
    override val risk = Risk.External
    override val approvalRisk = com.pelberio.mika.core.action.Risk(ActionRisk.External)
    override val def = ToolDef(
        "schedule_task", Prompts.tool("schedule_task"),
        mapOf(
            "op" to str("create (default), list, pause, resume, delete, run_now, or reschedule.", listOf("create", "list", "pause", "resume", "delete", "run_now", "reschedule")),
            "triggerId" to str("Plan ID returned by list or create; required for pause/resume/delete/run_now/reschedule."),
            "goal" to str("What to do when the time arrives."),
            "at" to str("Optional first time as ISO 8601 with timezone. Required unless repeatAt is given."),
            "intervalMinutes" to int(
                "Optional repeat interval in minutes; omit for one time.",
                1,
                24 * 60 * 365,
            ),
            "repeatAt" to str("Optional daily local clock time HH:mm, e.g. 09:00. Use for 'every day at 9' rather than a 1440-minute interval."),
            "repeatZone" to str("IANA time zone for repeatAt, e.g. Asia/Shanghai; defaults to this device's zone."),
            "weekdays" to strArray("Optional days for repeatAt: MON,TUE,WED,THU,FRI,SAT,SUN. Omit for every day.", 7),
            "condition" to str("Optional read only condition to check using web or sandbox before running the goal."),
            "reminder" to str("Optional fixed reminder text. If provided, deliver it directly at the scheduled time without running the model."),
            "whenIdle" to bool("If true, run only while no foreground task is active; the watchdog retries while busy."),
        ),
        emptyList(),
    )
    override val offScreen = true
    override val logged = true

    /**
     * The tool is offered when either callback is configured, so execute still checks each
     * callback separately, because only one of them may be present.
     */
    override fun available(ctx: ToolContext) =
        ctx.config.scheduleTrigger != null || ctx.config.scheduleAdmin != null

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        // Plans are scoped by conversation, so without an id the call stops before op is even
        // read.
        val thread = ctx.config.conversationId
            ?: return ToolExecution(okObj { put("scheduled", false); put("reason", "no_thread") })
        // A call with no op is treated as create, so a bare goal plus at is enough to schedule a
        // plan.
        val op = a.str("op") ?: "create"
        // Unknown op strings also enter this branch. They report invalid_op only after an admin
        // exists and a triggerId is given; otherwise they report unavailable or
        // missing_trigger_id.
        if (op != "create") {
            val admin = ctx.config.scheduleAdmin
                ?: return ToolExecution(okObj {
                    put("ok", false)
                    put("reason", "unavailable")
                })
            if (op == "list") {
                return ToolExecution(okObj {
                    put("plans", buildJsonArray {
                        admin.list(thread).forEach { plan ->
                            add(buildJsonObject {
                                put("id", plan.id)
                                put("threadId", plan.threadId)
                                put("goal", plan.goal)
                                put("enabled", plan.enabled)
                                put("nextAtMs", plan.nextAtMs)
                                put("nextAt", Instant.ofEpochMilli(plan.nextAtMs).toString())
                                plan.reminderText?.let { put("reminder", it) }
                                // Integer division floors the value, so a stored 90_000 ms
                                // interval is listed as 1 minute.
                                plan.intervalMs?.let { put("intervalMinutes", it / 60_000) }
                                plan.calendarTime?.let { put("repeatAt", it) }
                                plan.calendarZone?.let { put("repeatZone", it) }
                                plan.conditionGoal?.let { put("condition", it) }
                            })
                        }
                    })
                })
            }
            val id = a.str("triggerId")
                ?: return ToolExecution(okObj { put("changed", false); put("reason", "missing_trigger_id") })
            val changed = when (op) {
                "delete" -> admin.remove(thread, id)
                "resume" -> admin.setEnabled(thread, id, true)
                "pause" -> admin.setEnabled(thread, id, false)
                "reschedule" -> {
                    // A missing at throws through error() inside runCatching, so a missing time
                    // and an unparsable time both end as invalid_time.
                    val at = runCatching { Instant.parse(a.str("at") ?: error("missing time")).toEpochMilli() }.getOrNull()
                        ?: return ToolExecution(okObj { put("changed", false); put("reason", "invalid_time") })
                    // A time equal to the current millisecond is rejected as well.
                    if (at <= System.currentTimeMillis())
                        return ToolExecution(okObj { put("changed", false); put("reason", "time_not_future") })
                    admin.reschedule(thread, id, at)
                }
                "run_now" -> admin.runNow(thread, id)
                else -> return ToolExecution(okObj { put("changed", false); put("reason", "invalid_op") })
            }
            // When changed is false, the extra list lookup below runs only for resume. It tells a
            // plan that still exists apart from one that cannot be found.
            return ToolExecution(okObj {
                put("changed", changed)
                if (!changed) put(
                    "reason",
                    when {
                        op == "resume" && admin.list(thread).any { it.id == id } -> "already_ran"
                        else -> "plan_not_found"
                    },
                )
            })
        }
        val goal = a.str("goal", max = 4000)
            ?: return ToolExecution(okObj { put("scheduled", false); put("reason", "missing_goal") })
        val first = a.str("at")
        val repeatAt = a.str("repeatAt")
        // Minutes are multiplied as Long: the 525600-minute cap gives 31_536_000_000 ms, which is
        // beyond Int range, and 90 minutes gives 5_400_000.
        val interval = a.int("intervalMinutes", 1, 24 * 60 * 365)?.let { it * 60_000L }
        // A daily clock time and a fixed interval are two exclusive ways to repeat, so supplying
        // both is refused.
        if (repeatAt != null && interval != null)
            return ToolExecution(okObj { put("scheduled", false); put("reason", "repeat_and_interval_conflict") })
        // The zone is resolved even for one-time plans, but it is stored only when repeatAt is
        // set.
        val zone = a.str("repeatZone") ?: ZoneId.systemDefault().id
        // Days map to 1 (MON) .. 7 (SUN); an unknown name becomes 0.
        val days = a.strList("weekdays", 1, 7).orEmpty().map { day ->
            listOf("MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN").indexOf(day.uppercase(Locale.ROOT)) + 1
        }
        // An unknown weekday name was mapped to 0 above, so it fails here.
        if (days.any { it == 0 })
            return ToolExecution(okObj { put("scheduled", false); put("reason", "invalid_weekdays") })
        // weekdays only filter calendar repeats, so giving them without repeatAt is refused.
        if (repeatAt == null && days.isNotEmpty())
            return ToolExecution(okObj { put("scheduled", false); put("reason", "invalid_weekdays") })
        val at = runCatching {
            if (repeatAt == null) Instant.parse(first ?: error("missing time")).toEpochMilli()
            else {
                // Both parses serve only as validation. A bad clock time or an unknown zone
                // throws, and the throw turns into invalid_time.
                LocalTime.parse(repeatAt)
                ZoneId.of(zone)
                // The search starts from the later of now and one millisecond before at. With no
                // at, the second term is -1, so now wins. An unparsable at fails the whole create
                // even in repeat mode.
                nextCalendarAt(repeatAt, zone, days, maxOf(System.currentTimeMillis(), (first?.let { Instant.parse(it).toEpochMilli() } ?: 0L) - 1L))
            }
        }.getOrNull()
            ?: return ToolExecution(okObj { put("scheduled", false); put("reason", "invalid_time") })
        val condition = a.str("condition", max = 2000)
        val reminder = a.str("reminder", max = 2000)
        // A reminder is delivered as fixed text, so it cannot be combined with a condition check.
        if (reminder != null && condition != null)
            return ToolExecution(okObj { put("scheduled", false); put("reason", "reminder_and_condition_conflict") })
        // The random id is returned to the caller, who needs it for every later pause, resume,
        // delete, run_now or reschedule.
        val triggerId = UUID.randomUUID().toString()
        val whenIdle = a.bool("whenIdle", false)
        val trigger = TriggerDefinition(
            triggerId, thread, goal, at, interval, condition, idleOnly = whenIdle, reminderText = reminder,
            calendarTime = repeatAt, calendarZone = repeatAt?.let { zone }, calendarDays = days,
        )
        // The scheduling callback is checked only after all input validation, so bad input reports
        // its own reason even when scheduling is unavailable.
        val create = ctx.config.scheduleTrigger
            ?: return ToolExecution(okObj { put("scheduled", false); put("reason", "unavailable") })
        val saved = create(trigger)
        return ToolExecution(okObj {
            // The exact-alarm fields and the message are added only when onTime is false; on-time
            // saves return just scheduled, triggerId and atMs.
            put("scheduled", true); put("triggerId", trigger.id); put("atMs", at); if (!saved.onTime) {
                put("exactAlarm", false)
                // userNotified picks which sentence of the message below is used, so the model can
                // tell the user whether a settings prompt was just shown.
                put("userNotified", saved.userNotified)
                put(
                    "message",
                    "Saved, but the phone has not granted xingling the alarms & reminders permission, so this task may run late or not start at all. " +
                        (if (saved.userNotified) "xingling has just shown the user a notification that opens the setting. " else "The user has not been shown a prompt for it this time. ") +
                        "Tell the user plainly that scheduled tasks need this permission and that it can be turned on from xingling's scheduled tasks page.",
                )
            }
        })
    }
}
