/*
 * Lists the phone's installed apps as a read-only tool and records their names for later use.
 * execute reads the app list as package-and-label pairs, clone copies grouped by package, and the
 * current access settings. It returns a flat package list plus an apps array. In that array each
 * package has one main row with blocked and screen-share flags, followed by one row per copy that
 * carries a user id. observations reads a successful result back and fills the evidence log's
 * label map from main rows only.
 */
package com.pelberio.mika.core.cap.phone

import com.pelberio.mika.core.observation.Observation
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Entry
import com.pelberio.mika.core.tool.EvidenceLog
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.ok

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/** 看手机：列出本机已装 App（包名+名称）。 */
object ListApps : PhoneTool {
    override val verb = Verb.ListApps
    override val label = "查看已装的 App"; override val risk = Risk.Read; override val entry = Entry.Alone
    override val def = ToolDef("phone_list_apps", Prompts.tool("phone_list_apps"))

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val apps = ctx.phone.screen.listApps()
        // Grouping by package lets each main row find its copies directly; a package with no
        // copies gets an empty list and adds no rows.
        val copies = ctx.phone.screen.appCopies().groupBy { it.packageName }
        val appAccess = ctx.phone.screen.appAccess.current()
        return ok {
            // Keeps the order returned by listApps and has one entry per pair.
            put("packages", JsonArray(apps.map { JsonPrimitive(it.first) }))
            put("apps", JsonArray(apps.flatMap { (p, l) ->
                // 每个包先一行主记录，其后跟该包的各个分身副本（带 user）
                listOf(buildJsonObject {
                    put("package", p)
                    put("label", l)
                    put("blocked", p in appAccess.blocked)
                    put("screenShareAllowed", p in appAccess.shareAllowed)
                }) +
                    copies[p].orEmpty().map { c -> buildJsonObject {
                        put("package", p); put("label", c.label(l)); put("user", c.userId)
                    } }
            }))
        }
    }
    /**
     * Always returns an empty list; the only effect is writing to log.appLabels.
     */
    override fun observations(o: JsonObject, r: ToolExecution, log: EvidenceLog) = emptyList<Observation>().also {
        // 把包名→名称记进 appLabels。
        if (r.content["ok"] == JsonPrimitive(true)) (r.content["apps"] as? JsonArray)?.forEach { node ->
            val a = node as? JsonObject ?: return@forEach
            // 分身副本（带 user）不记。
            if (a.containsKey("user")) return@forEach
            // A row that lacks package or label, or holds a non-primitive value, is skipped.
            val p = (a["package"] as? JsonPrimitive)?.contentOrNull ?: return@forEach; val l = (a["label"] as? JsonPrimitive)?.contentOrNull ?: return@forEach
            // If a package appears twice, the later label overwrites the earlier one.
            log.appLabels[p] = l
        }
    }
}
