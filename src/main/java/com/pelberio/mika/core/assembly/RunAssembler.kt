package com.pelberio.mika.core.assembly

import com.pelberio.mika.core.agent.CoreSections
import com.pelberio.mika.core.capability.Capability
import com.pelberio.mika.core.general.GeneralGroup
import com.pelberio.mika.core.run.Attendance
import com.pelberio.mika.core.run.RunOrigin
import com.pelberio.mika.core.run.RunSpec
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.SurfaceLayer
import com.pelberio.mika.core.tool.ToolConfig
import com.pelberio.mika.core.tool.ToolDispatcher
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.uistate.Interfaces

/**
 * Assembles one run by reducing providers in their declared order. Capability order is the
 * order of [providers]; capability tools follow the general tools in that same order.
 * The general group splits on the run flags. An unattended run drops the verbs that need a
 * watching human (ask_user, request_confirmation, hand_to_user) and those that grow the routine
 * set or the profile (schedule_task, profile edits, skill saves). A child run additionally loses
 * agent spawning and memory saves, and only sees the web and sandbox capabilities.
 */
class RunAssembler(private val providers: List<CapabilityProvider>) {
    fun assemble(
        spec: RunSpec,
        config: ToolConfig,
        stableRefs: Boolean,
        formerPrefix: Map<String, String>,
        renamed: Map<String, String>,
        retired: Map<String, String>,
        moved: Map<String, List<String>>,
    ): ToolDispatcher {
        // A duplicate id fails the whole assembly rather than letting one provider shadow another.
        check(providers.map(CapabilityProvider::id).distinct().size == providers.size) { "duplicate capability provider ids" }
        val child = spec.provenance.origin == RunOrigin.Child
        // A child run is always read-only, whatever the spec says.
        val readOnly = spec.readOnly || child
        val selected = spec.allowedTools
        // A null selection means every provider. A child run keeps only web and sandbox, even if
        // the selection names others. Providers whose open returns null are dropped.
        val caps = providers.filter {
            (selected == null || it.id in selected) &&
                (!child || it.id in setOf("web", "sandbox"))
        }.mapNotNull { it.open(spec) }
        // The unattended and child filters overlap, so a child run drops these verbs whatever its
        // attendance.
        val session = GeneralGroup.tools
            .filterNot { spec.provenance.attendance == Attendance.Unattended && it.verb in setOf(Verb.AskUser, Verb.RequestConfirmation, Verb.HandToUser, Verb.ScheduleTask, Verb.ProfileEdit, Verb.SkillSave) }
            .filterNot { spec.provenance.origin == RunOrigin.Child && it.verb in setOf(Verb.SpawnAgent, Verb.MemorySave, Verb.ProfileEdit, Verb.ScheduleTask, Verb.SkillSave, Verb.AskUser, Verb.RequestConfirmation, Verb.HandToUser) }
            .filter { !readOnly || it.risk == Risk.Read }
        // In read-only runs, web navigation is the one non-Read tool kept.
        val capTools = caps.flatMap(Capability::tools)
            .filter { !readOnly || it.risk == Risk.Read || (it.capability == "web" && it.verb == Verb.Navigate) }
        // Core sections come first, then capability sections in provider order.
        return ToolDispatcher(caps, session + capTools, listOf(CoreSections) + caps, config, { ctx ->
            Interfaces.attach(ctx, caps.mapNotNull(Capability::surface), stableRefs) as SurfaceLayer
        }, formerPrefix, renamed, retired, moved)
    }
}
