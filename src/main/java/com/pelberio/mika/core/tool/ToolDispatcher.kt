package com.pelberio.mika.core.tool

import com.pelberio.mika.core.access.AppAccessDenied
import com.pelberio.mika.core.access.PhoneNetworkProtection
import com.pelberio.mika.core.capability.Capability
import com.pelberio.mika.core.capability.Paced
import com.pelberio.mika.core.capability.PromptEnv
import com.pelberio.mika.core.capability.PromptSections
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.ToolSpec
import com.pelberio.mika.core.record.Redactor
import com.pelberio.mika.core.uistate.Interfaces
import com.pelberio.mika.core.userscreen.UserScreen
import com.pelberio.mika.core.userscreen.UserScreenMessage
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.net.URI
import java.util.Base64

/**
 * Routes a run's tool calls to their tools. It owns the run's [ToolContext] and its screens (the
 * layer [surfaceFactory] builds), checks arguments, and knows for every tool name what it does,
 * where it acts, and how risky it is. Names the model still uses from older versions are mapped
 * through [formerPrefix], [renamed] and [moved]; [retired] names get their explanation as a failure.
 */
class ToolDispatcher(
    private val caps: List<Capability>,
    tools: List<AgentTool>,
    private val sections: List<PromptSections>,
    config: ToolConfig,
    surfaceFactory: (ToolContext) -> SurfaceLayer,
    formerPrefix: Map<String, String> = emptyMap(),
    renamed: Map<String, String> = emptyMap(),
    private val retired: Map<String, String> = emptyMap(),
    private val moved: Map<String, List<String>> = emptyMap(),
) {
    /** What the tools of this run see. */
    val context: ToolContext = ToolContext(config)

    init {
        context.layer = surfaceFactory(context)
    }

    private val byName: Map<String, AgentTool> = LinkedHashMap<String, AgentTool>().apply {
        tools.forEach { putIfAbsent(it.name, it) }
    }
    private val legacy = LegacyNames(formerPrefix, renamed, moved)
    private val evidence = EvidenceLog()
    private val shared = LinkedHashMap<String, UserScreen>()
    private var aimed: String? = null
    private var outward: String? = null

    val index: ToolIndex = ToolIndex(byName.values.toList())

    /** The run's screens. */
    val interfaces: Interfaces get() = context.layer as Interfaces

    /** The id of the surface screen calls go to now. */
    val surface: String? get() = context.layer.focus

    /** Screen images go into the model's context inline (the model can see pictures). */
    val inlineScreen: Boolean = config.visionEnabled

    /** The observation ids the model still has in its context. */
    @Volatile var visibleObservations: Set<String> = emptySet()

    /** Whether routable calls record their targets (there are routable tools at all). */
    val captureTargets: Boolean = byName.keys.any { index[it]?.routable == true }

    private fun resolve(name: String): String = if (name in byName) name else legacy.rewrite(name)

    fun declared(name: String): AgentTool? = byName[resolve(name)]

    fun declaredRisk(name: String): Risk? = declared(name)?.risk

    fun verb(name: String?): Verb = index.verb(name?.let(::resolve))

    /** The surface [name] acts on: its capability for screen tools, `off` for off-screen ones. */
    fun surfaceOf(name: String): String = declared(name)?.let { if (it.offScreen) OFF else it.capability } ?: OFF

    fun offScreen(name: String): Boolean = declared(name)?.offScreen ?: true

    /** Whether [name] changes the screen. */
    fun writesScreen(name: String): Boolean = declared(name)?.let { !it.offScreen && it.risk != Risk.Read } ?: false

    /** Whether [name] runs further calls of its own (scripts). */
    fun composite(name: String): Boolean = resolve(name) in COMPOSITE

    /** Why a call to [name] aims at no surface this run has; null when it aims fine. */
    fun misaimed(name: String, args: JsonObject): String? {
        val tool = declared(name) ?: return null
        val want = tool.aimAt(args) ?: return null
        return if (context.layer.get(want) == null) "no screen named '$want' in this task" else null
    }

    /** Points the screen at the surface the call acts on. */
    fun aim(name: String, args: JsonObject) {
        val tool = declared(name) ?: return
        if (tool.offScreen) return
        val want = tool.aimAt(args) ?: tool.capability.takeIf { context.layer.get(it) != null } ?: return
        if (context.layer.aim(want)) aimed = want
    }

    /** The call is over. */
    fun release(done: Boolean) {
        aimed = null
    }

    /** The offered tools, as the model is told of them. */
    fun specs(): List<ToolSpec> = byName.values.filter { it.available(context) }.map {
        val def = it.def(context)
        ToolSpec(def.name, def.description, def.schema().toString())
    }

    /** The system prompt sections of the core and of every capability. */
    fun sections(env: PromptEnv): List<String> = sections.flatMap { it.sections(env) }

    suspend fun execute(call: Part.ToolCall, pass: ActionPass, step: Int, actions: SubActions?): ToolExecution {
        pass.next()
        val name = resolve(call.name)
        val tool = byName[name] ?: return unknown(call.name)
        if (!tool.available(context)) return fail("tool_unavailable", "${tool.name} is not available in this task.", false)
        misaimed(name, parseArgs(call.argsJson))?.let { return fail("unknown_surface", it, false) }
        val o = parseArgs(call.argsJson)
        context.callId = call.id
        context.actions = actions
        context.appOpened = false
        val r = try {
            // A required argument that is absent or null is refused before the tool runs.
            tool.def(context).required.firstOrNull { o[it] == null || o[it] is kotlinx.serialization.json.JsonNull }?.let { throw ArgError(it, "is required") }
            tool.execute(Args(o), context)
        } catch (e: ArgError) {
            return fail("invalid_argument", "${e.field}: ${e.msg}")
        } catch (e: CancellationException) {
            throw e
        } catch (e: AppAccessDenied) {
            throw e
        } catch (e: Exception) {
            return fail("tool_error", "${tool.name} failed: ${e.message ?: e.javaClass.simpleName}")
        } finally {
            context.actions = null
        }
        val seen = tool.observations(o, r, evidence)
        return if (seen.isEmpty()) r else r.copy(observations = r.observations + seen)
    }

    /** Runs a reading call outside any action lifecycle (replay hand-back, replay checks). */
    suspend fun executeRead(call: Part.ToolCall, step: Int): ToolExecution = execute(call, ActionPass(), step, null)

    /** The call's arguments as kept with a refusal, secrets masked. */
    fun portRecord(name: String, args: JsonObject): JsonObject {
        val masked = Redactor.args(verb(name), args.toString(), secret = false)
        val cleaned = masked?.let { runCatching { Json.parseToJsonElement(it) as? JsonObject }.getOrNull() }
        return JsonObject(mapOf("tool" to JsonPrimitive(name), "args" to (cleaned ?: JsonObject(emptyMap()))))
    }

    /** Lets the screen settle before a write; [outward] writes wait longer. */
    suspend fun beforeWrite(name: String, outward: Boolean): Paced {
        val screen = interfaces.current()?.screen ?: return Paced.NONE
        val started = System.currentTimeMillis()
        screen.waitStable(if (outward) OUTWARD_SETTLE_MS else SETTLE_MS)
        return Paced(waitMs = System.currentTimeMillis() - started)
    }

    /** Lets the screen settle after a write that went through. */
    suspend fun afterWrite(name: String, content: JsonObject) {
        if (content["ok"] != JsonPrimitive(true)) return
        interfaces.current()?.screen?.waitStable(SETTLE_MS)
    }

    fun outwardStart(site: String) {
        outward = site
    }

    fun outwardEnd(site: String, done: Boolean) {
        if (outward == site) outward = null
    }

    /** Where the run stands before a call, to tie the call's state change to. */
    fun ledgerMark(): String? = interfaces.currentPackage()

    /** A screenshot of the current screen, with its frame number when it has one. */
    suspend fun imageNow(): Pair<ByteArray, Int?>? {
        if (!inlineScreen) return null
        val screen = interfaces.current()?.screen ?: return null
        if (screen.isProtected()) return null
        return screen.screenshotPng()?.let { it to null }
    }

    fun modelImage(png: ByteArray, slot: Int?): Part.Image =
        Part.Image(Base64.getEncoder().encodeToString(png), "image/png", slot)

    /** Whether a replayed link may be opened: only web and app links, never to blocked or system-control apps. */
    fun linkAllowed(action: String?, uri: String?, packageName: String?): Boolean {
        if (packageName != null) {
            if (packageName in PhoneNetworkProtection.controlPackages) return false
            val blocked = interfaces.current()?.screen?.appAccess?.current()?.blocked.orEmpty()
            if (packageName in blocked) return false
        }
        val scheme = uri?.let { runCatching { URI(it).scheme?.lowercase() }.getOrNull() }
        return uri == null || scheme in LINK_SCHEMES
    }

    /** A screen the user shared during the run. */
    fun noteUserScreen(screen: UserScreen) {
        synchronized(shared) { shared[screen.id] = screen }
    }

    /** The user's own words in [text], without the shared-screen marker. */
    fun userWords(text: String): String = UserScreenMessage.parse(text).words

    private fun unknown(name: String): ToolExecution {
        retired[name]?.let { return fail("tool_retired", it, false) }
        moved[name]?.let { return fail("tool_moved", "$name is now: ${it.joinToString(", ")}.", false) }
        return fail("unknown_tool", "There is no tool named $name. Use one of the offered tools.", false)
    }

    private companion object {
        const val OFF = "off"
        const val SETTLE_MS = 1_500L
        const val OUTWARD_SETTLE_MS = 3_000L
        val COMPOSITE = setOf("run_command", "run_script")
        val LINK_SCHEMES = setOf("http", "https", "tel", "mailto", "geo", "sms", "smsto")
    }
}
