package com.pelberio.mika.core.uistate

import com.pelberio.mika.core.access.AppAccessDenied
import com.pelberio.mika.core.replay.Anchors
import com.pelberio.mika.core.replay.Selector
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.SurfaceLayer
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.fail
import com.pelberio.mika.core.vision.LocateRegistry
import com.pelberio.mika.core.vision.LocateResult
import com.pelberio.mika.core.vision.Locator
import com.pelberio.mika.core.vision.VisionService
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * The screens of one run and what the run knows of each: the surface in focus, the last snapshot
 * per surface, and the target of the last routable action.
 */
class Interfaces private constructor(
    override val surfaces: List<Surface>,
    stableRefs: Boolean,
    /** The vision model that finds described targets; null when the run has none. */
    private val vision: VisionService? = null,
) : SurfaceLayer {
    private val located = LocateRegistry()
    private val sessions: Map<String, SurfaceSession> = surfaces.associate { it.id to SurfaceSession(it, stableRefs) }
    private var target: Pair<Selector?, Anchors>? = null
    private var targetProtected = false

    @Volatile override var focus: String? = surfaces.firstOrNull()?.id
        private set

    override fun get(id: String): Surface? = surfaces.firstOrNull { it.id == id }

    override fun aim(id: String?): Boolean {
        if (id == null || get(id) == null) return false
        focus = id
        return true
    }

    fun current(): Surface? = focus?.let(::get)

    fun session(): SurfaceSession? = focus?.let { sessions[it] }

    /** Reads the screen in focus without a new snapshot generation, and remembers it. */
    suspend fun peek(): ScreenSnapshot? {
        val s = session() ?: return null
        return s.surface.screen.peek().also(s::note)
    }

    /** The app (or site) the last reading of the screen in focus showed. */
    fun currentPackage(): String? = session()?.last?.packageName

    /** The name of element [ref] on the last reading of the screen in focus. */
    fun elementName(ref: String): String? =
        session()?.last?.elements?.firstOrNull { it.ref == ref }?.name?.takeIf { it.isNotBlank() }

    /**
     * Refuses a screen tool when the app in front is one the user blocked. [after]: checked after
     * the call ran, against what is in front now.
     */
    fun checkAppAccess(tool: AgentTool?, after: Boolean = false) {
        if (tool == null || tool.offScreen) return
        val surface = current() ?: return
        if (surface.id != Surface.PHONE) return
        val pkg = currentPackage() ?: return
        if (pkg in surface.screen.appAccess.current().blocked) {
            throw AppAccessDenied(if (after) "app_access_blocked_after" else "app_access_blocked", pkg)
        }
    }

    /**
     * A tap that names its target by description (`target`, with its exact label in `text` when it
     * has one) instead of a ref or a point, worked out first into the point it found; null when the
     * call names no description.
     */
    suspend fun described(tool: AgentTool?, args: JsonObject): Described? {
        if (tool?.verb != Verb.Tap) return null
        val target = (args["target"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() } ?: return null
        if (args["ref"] != null || args["x"] != null) return null
        val surface = current() ?: return Described.Failed(fail("no_screen", "There is no screen to find it on.", false))
        val eyes = vision ?: return Described.Failed(fail(
            "vision_unavailable", "Finding an element by description needs a vision model; give its ref or x+y instead.", false,
        ))
        val family = if (surface.id == Surface.WEB) ScreenFamily.Web else ScreenFamily.Phone
        val text = (args["text"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
        return when (val r = Locator(surface.screen, eyes, located, family).locate(target, text)) {
            is LocateResult.NotFound -> Described.Failed(fail(r.reason, r.message, false))
            is LocateResult.Found -> Described.Resolved(
                JsonObject(args - setOf("target", "text") + mapOf("x" to JsonPrimitive(r.x), "y" to JsonPrimitive(r.y))),
                buildJsonObject {
                    put("located", r.via)
                    r.seen?.let { put("seen", it) }
                    r.note?.let { put("note", it) }
                    if (r.unverified) put("unverified", true)
                },
            )
        }
    }

    /** The snapshot the call's `snapshotId` names, if the run still has it. */
    fun snapshotFor(tool: AgentTool?, args: JsonObject): ScreenSnapshot? {
        val id = (args["snapshotId"] as? JsonPrimitive)?.contentOrNull ?: return null
        val s = session() ?: return null
        return s.stabilizer?.snapshot(id) ?: s.last?.takeIf { it.snapshotId == id }
    }

    /** Remembers the element [ref] of [snapshot] as the target of the action about to run. */
    fun noteTarget(ref: String, snapshot: ScreenSnapshot) {
        val el = snapshot.elements.firstOrNull { it.ref == ref }
        val selector = el?.let { e ->
            val alike = snapshot.elements.filter { it.role == e.role && it.resourceId == e.resourceId && it.name.trim() == e.name.trim() }
            Selector(e.role, e.name.trim(), e.resourceId, alike.indexOf(e).coerceAtLeast(0), e.bounds, alike.size == 1)
        }
        target = selector to anchorsAfter(snapshot)
        targetProtected = snapshot.protected
    }

    /** The target and screen anchors of the last action, once; null when it named no element. */
    fun lastActionTarget(): Pair<Selector?, Anchors>? = target.also { target = null }

    fun lastActionProtected(): Boolean = targetProtected

    /** What identifies [snap]: its app and up to eight of its texts. */
    fun anchorsAfter(snap: ScreenSnapshot): Anchors = Anchors(
        snap.packageName,
        snap.elements.map { it.name.trim() }.filter { it.length in 2..40 }.distinct().take(8),
    )

    companion object {
        /** The screens of the run whose tools see [ctx]. */
        fun attach(ctx: ToolContext, surfaces: List<Surface>, stableRefs: Boolean): Interfaces =
            Interfaces(surfaces.distinctBy { it.id }, stableRefs, ctx.config.vision)
    }
}
