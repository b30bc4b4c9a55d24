package com.pelberio.mika.core.cap.phone

import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.uistate.ActionResult
import com.pelberio.mika.core.uistate.Surface
import com.pelberio.mika.core.uistate.SystemActionResult
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// Helpers the phone tools share.

/** The phone screen of the run. */
internal fun getPhone(ctx: ToolContext): Surface = ctx.phone

/**
 * A system action's result: on success `ok` with the app that handled it and what [build] adds;
 * on failure the input's error code.
 */
internal fun systemResult(ctx: ToolContext, res: SystemActionResult, build: JsonObjectBuilder.() -> Unit): ToolExecution =
    when (val r = res.result) {
        is ActionResult.Ok -> ToolExecution(buildJsonObject {
            put("ok", true)
            res.handledBy?.let { put("handledBy", it) }
            build()
        }, changed = true)
        is ActionResult.Failed -> ToolExecution(buildJsonObject {
            put("ok", false)
            put("error", r.code)
            r.hint?.let { put("message", it) }
        })
    }

/**
 * Adds the next step for the model: [text] when the page opened; for an alarm ([alarm]) that could
 * not be read back, a note that it is not verified.
 */
internal fun hint(o: JsonObjectBuilder, text: String, res: SystemActionResult, alarm: Boolean) {
    if (res.result !is ActionResult.Ok) return
    o.put("hint", text)
    if (alarm && !res.alarmReadable) o.put("verified", false)
}

private val LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")

/** [ms] as this phone's local date-time, `yyyy-MM-ddTHH:mm`. */
internal fun local(ms: Long, zone: ZoneId = ZoneId.systemDefault()): String = LOCAL.format(Instant.ofEpochMilli(ms).atZone(zone))
