package com.pelberio.mika.core.uistate

import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolExecution
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// What the screen tools reach through their context.

/** The run's screens. */
val ToolContext.interfaces: Interfaces get() = layer as Interfaces

/** The run's screens, with the one in focus. */
fun getFocus(ctx: ToolContext): Interfaces = ctx.interfaces

/** The screen in focus, with what the run remembers of it. */
val ToolContext.session: SurfaceSession get() = interfaces.session() ?: error("no screen in this task")

/** The last reading of the screen in focus. */
val ToolContext.lastSnapshot: ScreenSnapshot? get() = interfaces.session()?.last

/** The last reading of the screen in focus, or a fresh one. */
suspend fun ToolContext.lastOrSnapshot(): ScreenSnapshot =
    lastSnapshot ?: session.let { s -> s.surface.screen.snapshot().also(s::note) }

/** A 0-999 coordinate as pixels of a side [size] pixels long. */
fun Int.toPx(size: Int): Int = ((this.toLong() * size + 500) / 1000).toInt().coerceIn(0, (size - 1).coerceAtLeast(0))

/**
 * Runs [block] with [ref] as the port knows it now: the element's ref and snapshot id on the latest
 * reading. A ref that cannot be found again fails with `ref_expired`.
 */
suspend fun ToolContext.withPortRef(ref: String, block: suspend (Pair<String, String>) -> ToolExecution): ToolExecution {
    val s = session
    val last = s.last ?: return action(ActionResult.Failed("snapshot_missing", "Read the screen first."))
    val stab = s.stabilizer
    val port = if (stab != null) {
        val r = stab.resolve(ref, last.snapshotId) as? Resolved.Current
            ?: return action(ActionResult.Failed("ref_expired", "Read the screen again and use a current ref."))
        r.portRef to r.portSnapshotId
    } else {
        if (last.elements.none { it.ref == ref }) {
            return action(ActionResult.Failed("ref_expired", "Read the screen again and use a current ref."))
        }
        ref to last.snapshotId
    }
    (stab?.snapshot(port.second) ?: last).let { interfaces.noteTarget(port.first, it) }
    return block(port)
}

/** A screen input's result as a tool result. */
fun ToolContext.action(r: ActionResult): ToolExecution = when (r) {
    is ActionResult.Ok -> ToolExecution(buildJsonObject {
        put("ok", true)
        r.changed?.let { put("changed", it) }
        r.hint?.let { put("hint", it) }
        if (r.relocated) put("relocated", true)
        r.relocatedTo?.let { put("relocatedTo", it) }
        r.newHost?.let { put("newHost", it) }
        if (r.dialogHandled) put("dialogHandled", true)
        r.note?.let { put("note", it) }
        r.settled?.let { put("settled", it) }
        r.verification?.let { put("verification", it.name.lowercase()) }
        put("secret", r.confidentialField)
        r.downloads?.let { put("downloads", it) }
    }, changed = r.changed)
    is ActionResult.Failed -> ToolExecution(buildJsonObject {
        put("ok", false)
        put("error", r.code)
        r.hint?.let { put("message", it) }
        r.relocatedTo?.let { put("relocatedTo", it) }
    })
}

/** The result of an input its dwell stopped. */
fun dwellStopped(stop: DwellStop): ToolExecution = ToolExecution(buildJsonObject {
    put("ok", false)
    put("error", stop.code)
    put("message", stop.message ?: stop.code)
})
