/*
 * Validates the arguments, turns the local wall-clock start and optional end into epoch
 * milliseconds in the device's default zone, and asks the phone screen to run a calendar system
 * action. Bad input throws ArgError before anything touches the screen, so argument errors never
 * open the calendar. An Ok result sets ctx.appOpened. The returned content echoes only the values
 * the caller actually supplied. observations and logTarget later read that content and the raw
 * arguments to record a Fact and a log label.
 */
package com.pelberio.mika.core.cap.phone

import com.pelberio.mika.core.observation.ObsKind
import com.pelberio.mika.core.observation.Observation
import com.pelberio.mika.core.prompt.Feedback
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.ArgError
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Entry
import com.pelberio.mika.core.tool.EvidenceLog
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.bool
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.uistate.ActionResult
import com.pelberio.mika.core.uistate.SystemAction

import java.time.ZoneId

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * 打开日历 App 的新建日程页并预填标题/时间/地点/备注(phone cap, [PhoneTool])。
 * 是否真的保存由用户在日历页确认。
 *
 * 时间用 **本地墙钟** 表达:`yyyy-MM-ddTHH:mm` / `yyyy-MM-dd`(allDay)按 **本机时区**
 * 理解(见 [CalendarTime])。
 */
object AddCalendarEvent:PhoneTool{
    override val verb = Verb.AddCalendarEvent
    override val label = "添加日程"
    override val risk = Risk.Write
    override val entry = Entry.Opens
    override val showsScreenAfter: Boolean = true
    override val logged: Boolean = true

    /**
     * Only title and start are required; end, allDay, location and description may be absent and
     * are handled as null or false in execute.
     */
    override val def = ToolDef(
        name = "phone_add_calendar_event",
        description = Prompts.tool("phone_add_calendar_event"),
        props = mapOf(
            "title" to str("Event title."),
            "start" to str("Start as local date-time yyyy-MM-ddTHH:mm (e.g. 2026-11-02T14:30), or a date yyyy-MM-dd with allDay=true."),
            "end" to str("Optional end, same format as start. Defaults to one hour after start (one day for all-day events)."),
            "allDay" to bool("All-day event (default false)."),
            "location" to str("Optional location."),
            "description" to str("Optional notes."),
        ),
        required = listOf("title", "start"),
    )

    override suspend fun execute(args: Args, ctx: ToolContext): ToolExecution {
        // The !! relies on title being present, since def lists it as required; its length is
        // bounded by max = 200.
        val title = args.str("title", max = 200)!!
        val allDay = args.bool("allDay", false)
        // The zone is read once so start, end and the default end are all interpreted in the same
        // zone.
        val zone = ZoneId.systemDefault()
        // 本地墙钟 → 本机时区的时刻。
        val startMs = CalendarTime.parse(args.str("start")!!, allDay, zone)
            ?: throw ArgError("start", "must look like 2026-11-02T14:30 (or 2026-11-02 with allDay=true)")
        // A missing end stays null, but an end that is given and fails to parse is an error rather
        // than a silent fallback.
        val endMs = args.str("end")?.let {
            CalendarTime.parse(it, allDay, zone) ?: throw ArgError("end", "must use the same format as start")
        }
        // Only a strictly earlier end fails: start and end both at 14:30 pass, while end 14:00
        // against start 14:30 throws.
        if (endMs != null && endMs < startMs) throw ArgError("end", "must not be before start")

        // 清上次拒的 pay 记录。
        ctx.refusedPay = null

        val screen = getPhone(ctx).screen
        val res = screen.systemAction(
            SystemAction.AddCalendarEvent(
                title = title,
                startMs = startMs,
                // 没给终点:用默认终点(一小时后,全天为一天)。
                endMs = endMs ?: CalendarTime.defaultEnd(startMs, allDay),
                allDay = allDay,
                location = args.str("location", max = 200),
                description = args.str("description", max = 2000),
            )
        )
        // ctx.appOpened changes only on an Ok result; any other result leaves it as it was.
        if (res.result is ActionResult.Ok) ctx.appOpened = true
        return systemResult(ctx, res) {
            put("requested", buildJsonObject {
                put("title", title)
                put("start", local(startMs))
                if (endMs != null) put("end", local(endMs)) // 没给就是默认值,不虚报
                if (allDay) put("allDay", true)
            })
            hint(this, Feedback.get("calendar.opened"), res, false)
        }
    }

    /** 日历页打开成功且知道由谁处理 → 记一条 Fact(日程还没保存)。 */
    override fun observations(o: JsonObject, r: ToolExecution, log: EvidenceLog): List<Observation> {
        // Anything other than ok being the JSON literal true, including a missing key, yields no
        // observations.
        if (r.content["ok"] != JsonPrimitive(true)) return emptyList()
        // 没拿到处理方就不记。
        val handler = (r.content["handledBy"] as? JsonPrimitive)?.contentOrNull ?: return emptyList()
        return listOf(Observation(ObsKind.Fact, "$name 打开了 $handler 的新日程页(还没保存)", "phone"))
    }

    /**
     * Returns null when the raw arguments have no title or the title is not a primitive.
     */
    override fun logTarget(o: JsonObject, r: ToolExecution, ctx: ToolContext): String? =
        (o["title"] as? JsonPrimitive)?.contentOrNull
}
