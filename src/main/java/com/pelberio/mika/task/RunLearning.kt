package com.pelberio.mika.task

import com.pelberio.mika.R
import com.pelberio.mika.core.agent.LearnGate
import com.pelberio.mika.core.agent.RunOutcome
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.knowledge.AppKnowledgeDraft
import com.pelberio.mika.core.knowledge.AppKnowledgeDraftStore
import com.pelberio.mika.core.knowledge.AppKnowledgeDrafter
import com.pelberio.mika.core.knowledge.AppKnowledgeStage
import com.pelberio.mika.core.knowledge.AppRunInput
import com.pelberio.mika.core.knowledge.FrontMatter
import com.pelberio.mika.core.knowledge.GuideCatalog
import com.pelberio.mika.core.memory.MemoryExtractor
import com.pelberio.mika.core.memory.MemorySource
import com.pelberio.mika.core.memory.MemoryStore
import com.pelberio.mika.core.observation.PlaceKind
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.run.RunOrigin
import com.pelberio.mika.core.skills.DraftInput
import com.pelberio.mika.core.skills.DraftResult
import com.pelberio.mika.core.skills.Eligibility
import com.pelberio.mika.core.skills.PersonalSkill
import com.pelberio.mika.core.skills.PersonalSkills
import com.pelberio.mika.core.skills.SkillDrafter
import com.pelberio.mika.core.skills.SkillNote
import com.pelberio.mika.core.skills.SkillOutcomes
import com.pelberio.mika.core.skills.SkillResult
import com.pelberio.mika.core.skills.SkillStatus
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.memory.RunNotes
import com.pelberio.mika.settings.MemorySwitches

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Learns from a finished run: records skill outcomes and knowledge trials, extracts memories,
 * drafts personal skills and app knowledge.
 *
 * Every step guards itself: a step that fails is skipped and the run stands as it finished.
 */
class RunLearning(
    private val switches: MemorySwitches,
    private val store: MemoryStore?,
    private val skills: PersonalSkills,
    private val catalog: GuideCatalog,
    private val extractor: MemoryExtractor?,
    private val drafter: SkillDrafter?,
    private val ids: () -> String,
    private val autoApprove: Boolean = false,
    /** Awaited before each model-backed step, so foreground work goes first. */
    private val yieldToForeground: suspend () -> Unit = {},
    /** The app-knowledge drafter and where its drafts are kept: null means app knowledge is not drafted. */
    private val appDrafter: AppKnowledgeDrafter? = null,
    private val appDrafts: AppKnowledgeDraftStore? = null,
) {
    /** Learns from one run, and names what was learned for the notes on the turn. */
    suspend fun learn(a: RunAftermath): RunNotes {
        yieldToForeground()
        // If the events cannot be read, nothing is recorded or drafted from them.
        val events = guarded(emptyList()) { a.events() }
        val used = events.filterIsInstance<RunEvent.SkillUsed>()
        val skillNotes = recordOutcomes(used, a.end, a.outcome).toMutableList()
        // Trials are graded by the overall result; an unreviewed run grades nothing.
        val trial = SkillOutcomes.resultOf(a.end, a.outcome)
            ?.takeIf { it != SkillResult.unreviewed }
        // The knowledge that was used on trial during this run.
        val trialNames = events.filterIsInstance<RunEvent.State>()
            .filter { it.code == "knowledge_trial_used" }
            .map { it.detail }
            .distinct()
        // A verified run records each trial as a success; any other reviewed result records a
        // failure.
        if (trial != null) for (name in trialNames) {
            // A failing trial record skips only that name.
            guarded(null) { appDrafts?.recordTrial(name, trial == SkillResult.verified) }
        }

        // Memories the run already saved.
        val changes = a.saved.toMutableList()
        val m = store
        val ex = extractor
        // A run is learned from when it came from the UI, or from MCP against Mika's own phone.
        val remember = a.origin == RunOrigin.Ui || (a.origin == RunOrigin.Mcp && a.ownedPhoneRun)
        val rememberNow = remember && a.end is TaskState.Succeeded
        // Runs that read a site or a page extract no memories.
        val wentToTheWeb = events.filterIsInstance<RunEvent.Observed>()
            .any { it.place?.kind in setOf(PlaceKind.Site, PlaceKind.Page) }
        // MCP runs may still draft app knowledge, but only UI runs extract memories.
        if (a.origin == RunOrigin.Ui && rememberNow && !wentToTheWeb && a.runId != null && m != null && ex != null) {
            if (switches.autoRemember && a.utterances.isNotEmpty()) {
                // Taken once, so every memory extracted from this run carries the same time.
                val at = m.clock().toLong()
                changes += guarded(emptyList()) {
                    yieldToForeground()
                    ex.extract(a.utterances, MemoryExtractor.related(a.utterances, m.items.value),
                        m, { MemorySource("user_said", it, a.conversationId, at, a.origin.name) })
                }
            }
        }

        // Unlike memory extraction and skill drafting, this does not require the run to have
        // succeeded.
        val learnFrom = remember

        // Skill drafting needs a successful, rememberable run that LearnGate also counts as done.
        val done = rememberNow && LearnGate.done(a.end, a.outcome)
        if (done) {
            val names = used.map { it.name }.distinct()
            draft(a, events, names)?.let { skillNotes += it }
        }

        // App knowledge is drafted for every run that may be learned from.
        if (learnFrom) skillNotes += draftApps(a, events)

        return RunNotes(a.conversationId, a.runId ?: "", MemoryExtractor.notes(changes), a.usedMemory, skillNotes)
    }

    /** Feeds the used skills the overall run result, and notes the skills it suspended or verified. */
    private suspend fun recordOutcomes(used: List<RunEvent.SkillUsed>, end: TaskState, outcome: RunOutcome): List<SkillNote> {
        // A null result records nothing and yields no notes.
        val result = SkillOutcomes.resultOf(end, outcome) ?: return emptyList()
        val byName = LinkedHashMap<String, MutableList<RunEvent.SkillUsed>>()
        // Grouping by name, in first-use order, gives each skill one verdict per run however often
        // it was used.
        for (u in used) byName.getOrPut(u.name) { mutableListOf() }.add(u)
        val notes = mutableListOf<SkillNote>()
        for ((name, uses) in byName) {
            // A failed update gives null, so that skill gets no note.
            val updated = guarded<PersonalSkill?>(null) {
                skills.update(name) { s ->
                    // Only active and trial skills take verdicts.
                    if (s.status == SkillStatus.active || s.status == SkillStatus.trial)
                        SkillOutcomes.record(s, result, followed = true)
                    else null
                }
            }
            when (updated?.status) {
                SkillStatus.suspended ->
                    SkillNote(tr(R.string.skill_suspended), null, name)
                SkillStatus.active ->
                    if (uses.isNotEmpty() && result == SkillResult.verified)
                        SkillNote(tr(R.string.skill_verified, name))
                    else null
                else -> null
            }?.let { notes += it }
        }
        return notes
    }

    /** Drafts a personal skill from the run, and approves it right away when autoApprove is set. */
    private suspend fun draft(a: RunAftermath, events: List<RunEvent>, used: List<String>): SkillNote? {
        // Without a drafter or a run id no skill is drafted.
        val d = drafter ?: return null
        val runId = a.runId ?: return null
        // Nothing is drafted while learning is off, or from a run that replayed a matching skill.
        if (!switches.learnSkills) return null
        if (events.any { it is RunEvent.Replay && it.matched }) return null
        val base = used.firstOrNull()
        // Only a verified run offers its first used skill to the eligibility check as the one to
        // refresh.
        val refresh = if (SkillOutcomes.resultOf(a.end, a.outcome) == SkillResult.verified) base else null
        if (Eligibility.check(events, refresh, a.tools, LearnGate.done(a.end, a.outcome)) != null) return null
        // A failing drafter yields no note, never a failed run.
        val result = guarded<DraftResult?>(null) {
            yieldToForeground()
            d.draft(DraftInput(runId, a.goal, (a.end as? TaskState.Succeeded)?.answer ?: "", (a.end as? TaskState.Succeeded)?.sources ?: emptyList(), events, a.toolNames, a.tools),
                skills, catalog)
        }
        if (result !is DraftResult.Draft) return null
        // Reusing the id of the pending draft it replaces keeps a single pending entry instead of
        // adding another.
        val draftId = result.replacesPending ?: ids()
        guarded(Unit) { skills.putPending(draftId, result.skill) }
        if (!autoApprove) {
            // Falls back to the skill name when the front matter has no string description.
            val desc = (FrontMatter.parse(result.skill.markdown).first["description"] as? String) ?: result.skill.name
            return SkillNote(tr(R.string.skill_learned, desc), draftId)
        }
        // An auto-approved draft gets no note, whether or not the approval succeeded.
        guarded(null) { skills.approve(draftId) }
        return null
    }

    /** Drafts app knowledge for each app the run touched. */
    private suspend fun draftApps(a: RunAftermath, events: List<RunEvent>): List<SkillNote> {
        // App knowledge is drafted only when the drafter, its store, the built-in knowledge and a
        // run id are all present.
        val d = appDrafter ?: return emptyList()
        val store = appDrafts ?: return emptyList()
        val builtIn = a.knowledge ?: return emptyList()
        val runId = a.runId ?: return emptyList()
        if (!switches.learnSkills) return emptyList()
        val input = AppRunInput(runId, a.goal, a.end, a.outcome, events, a.tools)
        // If listing the stored drafts fails, the app is skipped as though a draft were already
        // pending.
        return AppKnowledgeDrafter.touched(events, a.tools, builtIn).mapNotNull { app ->
            // One pending draft per app.
            if (guarded(true) { store.all().any { it.appName == app.name && it.stage == AppKnowledgeStage.Draft } }) return@mapNotNull null
            val current = guarded<AppKnowledgeDraft?>(null) { store.inUse(app.name) }
            val draft = guarded<AppKnowledgeDraft?>(null) {
                yieldToForeground()
                // The draft is stamped with the last event's time, or 0 when the run has no
                // events.
                d.draft(input, app, builtIn.builtIn(app.name), current, ids(),
                    events.lastOrNull()?.atMs ?: 0L)
            } ?: return@mapNotNull null
            // A draft the store fails to keep, or declines, gets no note.
            if (!guarded(false) { store.putPending(draft) }) return@mapNotNull null
            // A revision of known guidance and a new draft get different notes.
            SkillNote(
                tr(if (draft.revises != null) R.string.skill_app_revised else R.string.skill_app_draft, app.display))
        }
    }

    /**
     * Runs [block], turning any failure except cancellation into [fallback]:
     * a failing learning step must not become a failing run.
     */
    private suspend fun <T> guarded(fallback: T, block: suspend () -> T): T =
        try { block() } catch (e: CancellationException) { throw e } catch (e: Exception) { fallback }

    companion object {
        /** Awaits [notify], then launches [learn] in [scope]. */
        suspend fun launchAfter(scope: CoroutineScope, notify: suspend () -> Unit, learn: suspend () -> Unit): Job {
            // Learning starts only after notify returns; the returned Job lets the caller follow
            // or cancel it.
            notify()
            return scope.launch { learn() }
        }
    }
}
