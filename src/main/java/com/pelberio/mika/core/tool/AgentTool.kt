package com.pelberio.mika.core.tool

import com.pelberio.mika.core.observation.Observation
import com.pelberio.mika.core.risk.GateTarget
import kotlinx.serialization.json.JsonObject

/** One tool the model can call. */
interface AgentTool {
    val verb: Verb
    val risk: Risk
    val def: ToolDef

    /** The name the model calls it by. */
    val name: String get() = def.name
    /** The capability that owns it ("general" for the tools every run has). */
    val capability: String get() = "general"
    /** What people see in the run log. */
    val label: String? get() = null
    val entry: Entry? get() = null
    val concurrency: Concurrency get() = Concurrency.Serial
    /** The risk for approval; null: derived from [risk]. */
    val approvalRisk: com.pelberio.mika.core.action.Risk? get() = null
    /** What the confirmation gate inspects; null: nothing to inspect. */
    val gateTarget: GateTarget? get() = null
    /** Works off the screen (no screen evidence, no write gate). */
    val offScreen: Boolean get() = false
    /** Shown in the activity log. */
    val logged: Boolean get() = false
    /** The screen after the call is shown to the model. */
    val showsScreenAfter: Boolean get() = false
    /** The result carries an `effect` the guards read. */
    val reportsEffect: Boolean get() = false

    fun available(ctx: ToolContext): Boolean = true
    fun def(ctx: ToolContext): ToolDef = def
    /** The surface a call aims at, from its arguments; null: the current one. */
    fun aimAt(o: JsonObject): String? = null
    /** The log's short description of what the call acted on. */
    fun logTarget(o: JsonObject, r: ToolExecution, ctx: ToolContext): String? = null
    fun observations(o: JsonObject, r: ToolExecution, log: EvidenceLog): List<Observation> = emptyList()

    suspend fun execute(a: Args, ctx: ToolContext): ToolExecution
}
