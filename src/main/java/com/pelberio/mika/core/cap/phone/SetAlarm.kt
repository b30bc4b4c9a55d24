package com.pelberio.mika.core.cap.phone

import com.pelberio.mika.core.observation.ObsKind
import com.pelberio.mika.core.observation.Observation
import com.pelberio.mika.core.prompt.Feedback
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Entry
import com.pelberio.mika.core.tool.EvidenceLog
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.int
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.uistate.ActionResult
import com.pelberio.mika.core.uistate.SystemAction
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * Sets an alarm through the phone's clock app, then reads the system's next alarm back
 * ([AlarmCheck]) to say whether it took.
 */
object SetAlarm : PhoneTool {
    override val verb = Verb.SetAlarm
    override val label = "设闹钟"
    override val risk = Risk.Write
    override val entry = Entry.Opens
    override val showsScreenAfter: Boolean = true
    override val logged: Boolean = true

    override val def = ToolDef(
        name = "phone_set_alarm",
        description = Prompts.tool("phone_set_alarm"),
        props = mapOf(
            "hour" to int("Hour, 0-23, local time.", 0, 23),
            "minute" to int("Minute, 0-59.", 0, 59),
            "label" to str("Optional label shown when it rings."),
        ),
        required = listOf("hour", "minute"),
    )

    override suspend fun execute(args: Args, ctx: ToolContext): ToolExecution {
        val hour = args.int("hour", 0, 23)!!
        val minute = args.int("minute", 0, 59)!!
        val res = getPhone(ctx).screen.systemAction(SystemAction.SetAlarm(hour, minute, args.str("label", max = 100)))
        if (res.result is ActionResult.Ok) ctx.appOpened = true
        val time = "%02d:%02d".format(hour, minute)
        return systemResult(ctx, res) {
            put("requested", time)
            put("check", AlarmCheck.of(hour, minute, res).wire)
            hint(this, Feedback.format("alarm.set", "time" to time), res, true)
        }
    }

    /** An alarm the system's next alarm shows is a fact; anything less is not recorded. */
    override fun observations(o: JsonObject, r: ToolExecution, log: EvidenceLog): List<Observation> {
        if (r.content["check"] != JsonPrimitive(AlarmCheck.Status.VERIFIED.wire)) return emptyList()
        val time = (r.content["requested"] as? JsonPrimitive)?.contentOrNull ?: return emptyList()
        return listOf(Observation(ObsKind.Fact, "$name: 系统的下一个闹钟是 $time", "phone"))
    }

    override fun logTarget(o: JsonObject, r: ToolExecution, ctx: ToolContext): String? =
        (r.content["requested"] as? JsonPrimitive)?.contentOrNull
}
