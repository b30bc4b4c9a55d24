package com.pelberio.mika.task

import android.util.Log
import com.pelberio.mika.bridge.PhonePersonaConnection
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.core.agent.LearnGate
import com.pelberio.mika.core.agent.RunOutcome
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.assembly.knownTools
import com.pelberio.mika.core.knowledge.AppKnowledgeDrafter
import com.pelberio.mika.core.knowledge.GuideCatalog
import com.pelberio.mika.core.knowledge.KnowledgeStore
import com.pelberio.mika.core.memory.MemoryExtractor
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.core.model.ModelSession
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.skills.SkillDrafter
import com.pelberio.mika.core.tool.ToolIndex
import com.pelberio.mika.memory.MemoryRuntime
import com.pelberio.mika.memory.RunNotes
import com.pelberio.mika.record.RunStore
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Saves the run's memory notes, used memory and skill notes onto its turn. A failure is only logged
 * and handed back as the result.
 */
internal suspend fun learnAfter(
    conversations: ConversationStore,
    run: TaskRun,
    runId: String,
    notes: RunNotes,
): Result<Unit> = runCatching {
    // Only the three note fields are replaced; copy keeps every other field of the existing turn.
    conversations.updateTurn(run.conversationId, runId) { old ->
        old.copy(memoryNotes = notes.memoryNotes, usedMemory = notes.usedMemory, skillNotes = notes.skillNotes)
    }
}.onFailure { Log.w("MikaTask", "could not save memory notes", it) }

/**
 * Learns from the run that ended in [end] (judged [outcome]): what its record and its
 * conversation's turns hold goes through [RunLearning] with the memory runtime of its conversation
 * (the persona's own when the connected persona's task owns it) and the light model the
 * conversation has after runs. The notes go on the runtime and onto the run's turn.
 */
internal suspend fun TaskRun.learnAfter(end: TaskState, outcome: RunOutcome?, store: ConversationStore) {
    val owned = ownedByPersona()
    val memory = memoryRuntime(owned)
    val env = TaskEnvironment.of(service)
    val session = ModelSession.of(conversationId)
    val model = env.aftermathModel(session, ModelRole.Light) ?: env.modelFor(service, session, ModelRole.Light)
    val events = loadRunEvents(runId.value, TaskRun.LearnKit(RunStore(service)))
    val judged = outcome ?: RunOutcome.Unknown
    val index = ToolIndex(knownTools())
    if (LearnGate.done(end, judged)) SaveRouteAction(goal, events, index, this)()
    val said = withContext(Dispatchers.IO) { store.turns(conversationId) }.flatMap { listOf(it.userText) + it.steers }
    val catalog = GuideCatalog.loadBundled()
    val aftermath = RunAftermath(
        conversationId, runId.value, goal, end, said, emptyList(),
        events.filterIsInstance<RunEvent.MemoryUsed>().flatMap { it.ids }.distinct(),
        events.filterIsInstance<RunEvent.ToolResult>().map { it.tool }.toSet(), index, { events },
        provenance.origin, owned, KnowledgeStore(catalog), judged,
    )
    val notes = RunLearning(
        memory.settings().switches.value, memory.store(), memory.skills(), catalog,
        model?.let { MemoryExtractor(it) }, model?.let { SkillDrafter(it) }, { UUID.randomUUID().toString() },
        appDrafter = model?.let { AppKnowledgeDrafter(it) }, appDrafts = memory.appKnowledge(),
    ).learn(aftermath)
    memory.publish(notes)
    learnAfter(store, this, runId.value, notes)
}

/** Whether the connected persona's task owns the run's conversation. */
internal fun TaskRun.ownedByPersona(): Boolean =
    runCatching { PhonePersonaConnection.ownsConversation(service, conversationId) }.getOrDefault(false)

/** The memory runtime the run uses and learns into: the persona's own when its task owns the conversation ([owned]). */
internal fun TaskRun.memoryRuntime(owned: Boolean = ownedByPersona()): MemoryRuntime =
    if (owned) MemoryRuntime.forConversation(service, conversationId) else MemoryRuntime.of(service)
