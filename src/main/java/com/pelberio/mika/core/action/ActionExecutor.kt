/*
 * Takes one tool call from parsed arguments to a recorded outcome. The internal run parses the
 * arguments and sends a misaimed call straight to execution; any other call is aimed and then
 * released in a finally. In between, runAimed checks app access, resolves described calls and
 * takes before-evidence. It then awaits the screen gate, asks ConfirmDecision for a verdict and
 * waits out outward pacing and the write settle. Step.ran executes the call, gathers
 * after-evidence, saves frames and writes the recorder's result and events. Refusals come back as
 * ActionOutcome.Refused instead of being thrown, and composite tools re-enter run for each
 * sub-call through SubActions.
 */
package com.pelberio.mika.core.action

import com.pelberio.mika.core.access.AppAccessDenied
import com.pelberio.mika.core.capability.Paced
import com.pelberio.mika.core.gate.ConfirmationGate
import com.pelberio.mika.core.gate.Irreversible
import com.pelberio.mika.core.guard.DIAGNOSTIC_VERBS
import com.pelberio.mika.core.guard.GuardScope
import com.pelberio.mika.core.guard.GuardVerdict
import com.pelberio.mika.core.guard.OffScreenGuard
import com.pelberio.mika.core.guard.OperationGuards
import com.pelberio.mika.core.guard.PAGE_READ_VERBS
import com.pelberio.mika.core.guard.elementsHash
import com.pelberio.mika.core.guard.resultFingerprint
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.record.Redactor
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.replay.Anchors
import com.pelberio.mika.core.replay.effectiveWrite
import com.pelberio.mika.core.run.RunProvenance
import com.pelberio.mika.core.run.waitOrSteer
import com.pelberio.mika.core.tool.ActionPass
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.SubActions
import com.pelberio.mika.core.tool.ToolDispatcher
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.failCode
import com.pelberio.mika.core.tool.parseArgs
import com.pelberio.mika.core.uistate.Described
import com.pelberio.mika.core.uistate.ScreenSnapshot
import com.pelberio.mika.core.uistate.interfaces

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Runs a single tool call through its whole lifecycle: argument resolution,
 * app access checks, before/after guard evidence, confirmation and approval
 * decisions, outward pacing, execution under an optional time cap, recording
 * and route-target capture.
 */
class ActionExecutor(
    private val tools: ToolDispatcher,
    private val guards: OperationGuards,
    confirmations: ConfirmationGate?,
    private val gate: suspend () -> Unit,
    val recorder: ActionRecorder,
    private val offScreen: OffScreenGuard? = null,
    approvals: ApprovalSettings = ApprovalSettings.ASK,
    provenance: RunProvenance = RunProvenance(),
    selfPackage: String? = null,
    autonomous: Boolean = false,
    private val pacing: OutwardPacing = OutwardPacing.off,
) {
    /**
     * runAimed reads this decision's outwardSite and calls noteWrite right after judge for the
     * same call, so the three calls belong together in that order.
     */
    private val decision = ConfirmDecision(
        tools, confirmations, approvals,
        recorder = recorder, provenance = provenance, autonomous = autonomous, selfPackage = selfPackage,
    )

    /**
     * One ActionPass is handed to every tools.execute call made by this executor, including the
     * nested sub-calls of composite tools.
     */
    private val pass = ActionPass()

    // Confirmation only applies when a gate was supplied.
    val confirms: Boolean = confirmations != null

    // The guard stop, if the run has been cut by one.
    val offScreenStop: GuardVerdict? get() = offScreen?.stop

    /**
     * The public entry passes no read scope; only composite sub-calls come through the internal
     * overload with a GuardScope.
     */
    suspend fun run(
        call: Part.ToolCall,
        origin: Origin,
        followUp: FollowUp = FollowUp.NONE,
    ): ActionOutcome = run(call, origin, followUp, null)

    /**
     * An AppAccessDenied thrown anywhere inside runAimed, including the second access check that
     * Step.ran makes after execution, is caught here and turned into a Refused outcome. The
     * misaimed branch runs before the try, so it is outside this catch.
     */
    internal suspend fun run(
        call: Part.ToolCall,
        origin: Origin,
        followUp: FollowUp,
        reads: GuardScope?,
    ): ActionOutcome {
        val args = parseArgs(call.argsJson)
        // When true, the call skips before-evidence and has its after-evidence judged by the
        // off-screen guard instead of the operation guards.
        val slotOnly = tools.offScreen(call.name)
        val verb = tools.verb(call.name)
        // A misaimed call goes straight to the run stage, without aiming or access checks.
        if (tools.misaimed(call.name, args) != null) {
            // With writing false and no preset, a misaimed call skips the gate, the decision,
            // pacing and the settle, and still runs through Step.ran to be executed and recorded.
            return Step(
                call, args, origin, emptyList(), false,
                slotOnly, verb, null, followUp, reads,
            ).ran()
        }
        // The aim is taken outside the try, but every path through runAimed reaches the finally
        // that releases it.
        tools.aim(call.name, args)
        try {
            return runAimed(call, origin, followUp, reads, args, slotOnly, verb)
        } catch (denied: AppAccessDenied) {
            // A denied app is refused as the call's result rather than thrown.
            val content = buildJsonObject {
                put("ok", false)
                put("error", denied.code)
                put("message", denied.message)
                put("retryable", false)
                denied.packageName?.let { put("package", it) }
            }
            // recordsRefusal only controls the follow-up notice here; the refusal result is
            // written to the recorder either way.
            if (origin.policy.recordsRefusal) {
                followUp.refused(content)
            }
            // A refused call has no changed flag, no shot and zero elapsed time.
            recorder.result(
                origin.step, call.name, verb, content, content, null,
                null, 0L, origin.policy.source, call.id,
            )
            // The before list is empty because no guard evidence was taken when access was
            // refused.
            return ActionOutcome.Refused(denied.code, content, emptyList())
        } finally {
            // Release the aim on every exit, including refusals and failures.
            tools.release(false)
        }
    }

    /** The names of a result's screen elements, one a line, as a kept frame's text. */
    private fun elementsText(elements: JsonArray): String =
        elements.mapNotNull { ((it as? JsonObject)?.get("name") as? JsonPrimitive)?.contentOrNull?.takeIf(String::isNotBlank) }
            .joinToString("\n")

    // The lifecycle steps that run once the call has been aimed.
    private suspend fun runAimed(
        given: Part.ToolCall,
        origin: Origin,
        followUp: FollowUp,
        reads: GuardScope?,
        givenArgs: JsonObject,
        slotOnly: Boolean,
        verb: Verb?,
    ): ActionOutcome {
        // call and args start as the given values and are replaced only when a description
        // resolves them.
        var call = given
        var args = givenArgs
        var note: JsonObject? = null
        // Throws AppAccessDenied, which run catches.
        tools.interfaces.checkAppAccess(tools.declared(call.name))
        // A described call may fail outright or resolve to concrete arguments.
        when (val d = tools.interfaces.described(tools.declared(call.name), args)) {
            is Described.Failed -> return Step(
                call, args, origin, emptyList(), false,
                slotOnly, verb, null, followUp,
                reads, d.result,
            ).ran()
            is Described.Resolved -> {
                // Rewriting argsJson as well keeps the recorded call, the redacted arguments and
                // sub-steps in line with the resolved arguments.
                args = d.args
                call = call.copy(argsJson = d.args.toString())
                // The note is later merged into the call's result content in Step.ran.
                note = d.note
            }
            null -> Unit
        }
        // The rest of this method uses the read scope only for page-read verbs, so a scope passed
        // with any other verb is dropped.
        val policy = origin.policy
        // A caller-supplied read scope only applies to page reads.
        val readScope = if (reads != null && verb in PAGE_READ_VERBS) reads else null
        // The third argument flags diagnostic verbs so the guards can treat them apart from other
        // calls.
        val before = when {
            slotOnly -> emptyList()
            readScope != null -> guards.beforeAction(call.name, args, verb in DIAGNOSTIC_VERBS, readScope)
            else -> guards.beforeAction(call.name, args, verb in DIAGNOSTIC_VERBS)
        }
        // The check comes after beforeAction, so a stop present once this call's evidence is taken
        // refuses it with that evidence attached.
        if (guards.stop != null) return refuse("guard_stopped", origin, before)
        // Under this policy any before-verdict at all is enough to refuse the call.
        if (policy.stopOnGuardWarning && before.isNotEmpty())
            return refuse("guard_warning", origin, before)
        // The gate is awaited before the decision is judged, so a screen write waits for its turn
        // even when it is later refused.
        val writing = tools.writesScreen(call.name)
        if (writing && !policy.gatedByCaller) {
            gate()
        }
        // A Traced decision falls through to the else branch; its detail travels on the Step and
        // is logged as gate_unresolved after the run.
        val d = decision.judge(call.name, args, origin)
        when (d) {
            is Decision.Required ->
                return blocked(call, args, origin, before, d.hit, mismatch = null, followUp)
            is Decision.Mismatch ->
                return blocked(call, args, origin, before, d.hit, d.reason, followUp)
            is Decision.Denied ->
                return approvalUnavailable(call, args, origin, before, d.hit, followUp)
            // This refusal and the next one use refuse and ownApp, which build their content from
            // the same refusal settings as the blocked paths.
            Decision.Unresolved -> return refuse("target_unresolved", origin, before)
            Decision.OwnApp -> return ownApp(call, args, origin, before, followUp)
            else -> Unit
        }
        // A non-null site means this call acts outward and is subject to pacing and the outward
        // window.
        val outward = decision.outwardSite
        // Wait out the outward pacing window; a new message steers the call away.
        val paced = if (outward != null)
            // A zero or negative wait becomes 0, so no delay is taken. For example, a returned
            // 1200 delays the call by 1200 ms, while a returned -300 lets it run at once.
            pacing.waitBefore(outward, recorder.now()).takeIf { it > 0L } ?: 0L else 0L
        if (paced > 0L) {
            // When a new message steers the run, the call is not executed: a preset
            // skipped_for_new_message failure is recorded through Step.ran instead.
            if (waitOrSteer { delay(paced) } == null) {
                return Step(
                    call, args, origin, before, false, slotOnly, verb, null, followUp, reads,
                    failCode("skipped_for_new_message"),
                ).ran()
            }
        }
        // Only an on-screen, non-composite write settles before acting.
        val settle = writing && !slotOnly && !tools.composite(call.name)
        // Off-screen, composite and non-writing calls get Paced.NONE, so they have no debounce
        // wait, stop or idle scrolls.
        val debounce = if (!settle) Paced.NONE
            else tools.beforeWrite(call.name, outward != null)
        // A debounce stop becomes the call's preset result, with both the pacing and debounce
        // waits folded into its wait time.
        debounce.stop?.let { stop ->
            return Step(
                call, args, origin, before, false, slotOnly, verb,
                null, followUp, reads, stop,
                pacedMs = paced + debounce.waitMs,
            ).ran()
        }
        // These notes come only after every refusal path and just before execution, so refused or
        // skipped writes are not counted.
        if (writing) {
            guards.noteAction()
            decision.noteWrite(call.name)
        }
        // The runnable Step carries the traced detail, the description note, the total wait of
        // pacing plus debounce, the idle scrolls and whether the call is outward.
        val step = Step(
            call, args, origin, before, writing, slotOnly, verb,
            (d as? Decision.Traced)?.detail, followUp, reads, null, note,
            paced + debounce.waitMs, debounce.idleScrolls, outward != null,
        )
        // The outward window is opened before the write and always closed after it.
        outward?.let { tools.outwardStart(it) }
        // done stays false unless the outward call ran and did not report failure, and outwardEnd
        // receives that flag.
        var done = false
        try {
            // A capped action runs shielded from cancellation.
            val outcome = if (policy.actionCapMs == null) step.ran()
            else withContext(NonCancellable) { step.ran() }
            // The settle is closed only for a Ran outcome, not for a Cancelled one.
            if (settle && outcome is ActionOutcome.Ran)
                tools.afterWrite(call.name, outcome.exec.content)
            // Only an explicit ok of false counts as failure. For example, content without an ok
            // field still marks the outward site done for pacing.
            if (outward != null && outcome is ActionOutcome.Ran
                && outcome.exec.content["ok"] != JsonPrimitive(false)) {
                done = true
                pacing.noteDone(outward, recorder.now())
            }
            return outcome
        } finally {
            // Runs on success, failure and exceptions alike, closing the window that outwardStart
            // opened.
            outward?.let { tools.outwardEnd(it, done) }
        }
    }

    // Executes the step, gathers after-evidence, records and presents the result.
    private suspend fun Step.ran(): ActionOutcome {
        // policy and step come from the call's own origin, which is a Script origin for composite
        // sub-calls.
        val policy = origin.policy
        val step = origin.step
        // Verdicts gathered from the calls a composite tool makes on its own.
        val took = ArrayList<GuardVerdict>()
        // Each sub-call re-enters run with a Script origin and no follow-up. Its after-verdicts
        // are collected in took and lead this call's own after list.
        val actions: SubActions? = if (tools.composite(call.name)) {
            val script = Origin.Script(step)
            // With isolated reads, sub-calls share one fresh GuardScope for their page reads;
            // otherwise they get none.
            val window = if (script.policy.isolatedReads) GuardScope(false) else null
            object : SubActions {
                override suspend fun run(call: Part.ToolCall): ActionOutcome =
                    this@ActionExecutor.run(call, script, FollowUp.NONE, window).also { outcome ->
                        if (outcome is ActionOutcome.Ran) took += outcome.after
                    }
            }
        } else null
        // elapsed is measured from here, so it covers the execution but not the pacing or settle
        // waits taken earlier in runAimed.
        val at = recorder.now()
        // Whether a successful run counts as a state change in the recorder's ledger.
        val changes = tools.declaredRisk(call.name) != Risk.Read
            && (offScreen || ClassifiedRisk.changesState(verb))
        // The ledger mark is taken before execution and passed to noteChange once the call is
        // known to have changed state.
        val trouble = tools.ledgerMark()
        val guard = this@ActionExecutor.offScreen
        // A preset result wins first, then an exhausted off-screen guard's result; only when
        // neither applies is the tool actually executed.
        val ran = preset ?: (guard?.exhausted(call.name)?.let {
            ToolExecution(it)
        } ?: execute(this, actions))
        // The note's fields are added after the result's, so a note key replaces a result key of
        // the same name.
        val folded = note?.let { ran.with(JsonObject(ran.content + it)) } ?: ran
        // The pacing wait is folded into the call's own wait time.
        val paced = if (pacedMs > 0L) folded.with(waitMs = folded.waitMs + pacedMs) else folded
        // Idle scrolls go only into the record, not into the content shown to the caller.
        val disclosed = if (idleScrolls > 0) paced.with(record = JsonObject(
            paced.record + ("idleScrolls" to JsonPrimitive(idleScrolls)))) else paced
        // A result counts as failed only when ok is false and changed is not true. For example, ok
        // false with changed true still notes a change.
        val failed = disclosed.content["ok"] == JsonPrimitive(false)
            && disclosed.changed != true
        // Preset results never executed the tool, so they are never noted as changes.
        if (changes && preset == null && !failed) recorder.noteChange(trouble)
        val elapsed = recorder.now() - at
        // When the follow-up cannot resolve the result, nothing is recorded and only the
        // before-evidence is returned.
        val resolved = followUp.resolve(disclosed) ?: return ActionOutcome.Cancelled(before)
        // This second access check, with true, runs after execution; if it throws, the aimed path
        // records a refusal in place of this result.
        tools.interfaces.checkAppAccess(tools.declared(call.name), true)
        // The list starts with the verdicts taken from composite sub-calls.
        val after = took.toMutableList()
        // An off-screen call with no guard adds no result verdicts.
        after += if (offScreen) (guard?.result(call.name, args, resolved.content) ?: emptyList())
            else guards.result(call.name, resolved.content)
        (resolved.content["effect"] as? JsonObject)?.takeIf { !offScreen }?.let { effect ->
            val kind = (effect["kind"] as? JsonPrimitive)?.content
            // An effect without a kind adds no verdict; treeBlind counts only when it is exactly
            // true.
            if (kind != null) {
                val blind = effect["treeBlind"] as? JsonPrimitive
                after += guards.effect(kind, blind?.booleanOrNull == true)
            }
        }
        // Elements come from the result's screen elements first, then from an elements array in
        // the content.
        val elements = resolved.screenElements ?: resolved.content["elements"] as? JsonArray
        // Progress made by the frame clears any no-progress verdicts.
        val frameRev = guards.progressVersion
        // Each frame is keyed by step and call id, for example step 4 and id c1 give "4:c1".
        elementsHash(elements)?.let { frame ->
            after += guards.frame("$step:${call.id}", frame)
        }
        // A changed progress version means the frame showed progress, so no_progress verdicts are
        // dropped, including any inherited from sub-calls.
        if (guards.progressVersion != frameRev) after.removeAll { it.code == "no_progress" }
        if (!offScreen) {
            // A page read is fingerprinted by its elements hash, or by the whole result when it
            // has no elements.
            if (verb in PAGE_READ_VERBS) {
                val came = elementsHash(elements) ?: resultFingerprint(resolved.content)
                val pageRev = guards.progressVersion
                // With a scope, first-sight and read tracking are kept within that scope rather
                // than the run-wide state.
                after += if (reads != null) guards.read(call.name, guards.firstSeen(came, reads), reads, came)
                    else guards.read(call.name, guards.firstSeen(came), fingerprint = came)
                // This repeats the no_progress pruning for progress that the page read itself
                // made.
                if (guards.progressVersion != pageRev) after.removeAll { it.code == "no_progress" }
            } else if (writing && resolved.changed != false
                && resolved.content["ok"] == JsonPrimitive(true)) {
                // Only an explicit ok of true with changed not false marks the page changed; a
                // null changed still counts.
                guards.pageChanged()
            }
        }
        // The follow-up presents the result together with all before- and after-verdicts.
        val (exec, content) = followUp.present(resolved, before + after)
        // Only an on-screen caller-framed call hands its image back to the caller.
        val frameImage = if (policy.frames == Frames.Caller
            && verb != Verb.ViewPastScreens && !offScreen) exec.image ?: exec.frame else null
        // The shot number is null under Frames.None, and also when no image or frame is available.
        val shot = when (policy.frames) {
            // Caller frames only reserve a shot number here, the frame kept in the run's context for
            // view_past_screens; WhenChanged saves the frame, and only when the screen did not
            // report itself unchanged.
            Frames.Caller -> frameImage?.let { png ->
                recorder.nextShot().also { tools.context.keepFrame(it, png, exec.screenElements?.let(::elementsText)) }
            }
            Frames.WhenChanged -> (exec.image ?: exec.frame)
                ?.takeIf { exec.changed != false }
                ?.let { recorder.saveFrame(it) }
            Frames.None -> null
        }
        // The recorder gets the presented content and the execution's own record, changed flag and
        // wait time.
        recorder.result(
            step, call.name, verb, content, exec.record, exec.changed, shot, elapsed,
            policy.source, call.id, exec.waitMs,
        )
        // Here outward is the Step's flag, telling whether the call ran inside an outward window.
        ActivityRecord.of(tools, call.name, args, exec, step, policy.source, call.id, recorder.now(), outward)
            ?.let { recorder.event(it) }
        // A skill read is a skill used: the run's learning grades it by the run's result.
        if (verb == Verb.SkillRead && content["ok"] == JsonPrimitive(true)) {
            (content["name"] as? JsonPrimitive)?.contentOrNull?.let { recorder.event(RunEvent.SkillUsed(recorder.now(), it)) }
        }
        // Media events are written only for frames that WhenChanged actually saved.
        if (policy.frames == Frames.WhenChanged && shot != null) {
            recorder.event(RunEvent.Media(recorder.now(), shot, step, RunEvent.placeLabel(exec.place)))
        }
        // The peeked screen from routeTarget is returned to the caller as the outcome's placement.
        val placed = if (!policy.routeTargets) null else routeTarget(call, verb, origin, exec)
        // A Traced decision's detail is logged as a gate_unresolved state event after the result
        // is recorded.
        traced?.let { spec ->
            recorder.event(RunEvent.State(recorder.now(), "gate_unresolved", "${call.name} $spec"))
        }
        // The shot number is returned only with a caller frame image, so the two stay paired.
        return ActionOutcome.Ran(
            exec, before, after, content, elapsed,
            if (frameImage != null) shot else null, frameImage, placed,
        )
    }

    /** Runs the call, under the policy's hard-timeout cap when it has one. */
    private suspend fun execute(
        step: Step,
        actions: SubActions?,
    ): ToolExecution {
        // An off-screen call may have its timeout argument capped by the off-screen guard before
        // it runs.
        val call = if (step.offScreen && offScreen != null)
            offScreen.capTimeout(step.call, step.args) else step.call
        // When there is no cap, the call runs without a timeout.
        val cap = step.origin.policy.actionCapMs
            ?: return tools.execute(call, pass, step.origin.step, actions)
        // runAimed wraps capped actions in NonCancellable, which blocks outer cancellation while
        // this timeout can still end the call. The seconds are rounded down, so a 2500 ms cap
        // reads "2 s".
        return withTimeoutOrNull(cap) { tools.execute(call, pass, step.origin.step, actions) }
            ?: ToolExecution(buildJsonObject {
                put("ok", false)
                put("error", "action_timeout")
                put(
                    "message",
                    "the action did not finish within ${cap / 1000} s; " +
                        "read the screen before going on",
                )
            })
    }

    /**
     * Records the target a routable call acted on, with the anchors of the
     * screen after an effective write. Returns the peeked screen, if any.
     */
    private suspend fun routeTarget(
        call: Part.ToolCall,
        verb: Verb?,
        origin: Origin,
        ran: ToolExecution,
    ): ScreenSnapshot? {
        // Nothing is recorded unless target capture is on and the tool is indexed as routable.
        if (!tools.captureTargets) return null
        tools.index[call.name]?.takeIf { it.routable } ?: return null
        // A result counts as secret unless it says secret is false; a missing or non-boolean flag
        // redacts the arguments.
        val secret = (ran.content["secret"] as? JsonPrimitive)?.booleanOrNull != false
        val args = Redactor.args(verb, call.argsJson, secret)
        val target = effectiveWrite(verb, ran.content)
        val source = origin.policy.source
        val none = Anchors(null, emptyList())
        val interfaces = tools.interfaces
        // The captured target supplies the anchors recorded as the "before" pair of the event.
        val captured = interfaces.lastActionTarget()
        if (captured == null) {
            // An effective write with no captured target is recorded as a miss.
            if (target) {
                recorder.event(
                    RunEvent.ActionTarget(
                        recorder.now(), origin.step, call.name, args, null,
                        none, none, true, call.id, source = source, miss = true,
                    ),
                )
            }
            return null
        }
        // The screen is peeked only after an effective write, so other calls record empty result
        // anchors and return no snapshot.
        val snap = if (target) interfaces.peek() else null
        val resultAnchor =
            snap?.let { interfaces.anchorsAfter(it) } ?: none
        recorder.event(
            RunEvent.ActionTarget(
                recorder.now(), origin.step, call.name, args, captured.first,
                captured.second, resultAnchor, target, call.id, interfaces.lastActionProtected(),
                source,
            ),
        )
        return snap
    }

    /**
     * Unlike the access-denied path, both the follow-up notice and the recorder result here depend
     * on recordsRefusal.
     */
    private fun ownApp(
        call: Part.ToolCall,
        args: JsonObject,
        origin: Origin,
        before: List<GuardVerdict>,
        followUp: FollowUp,
    ): ActionOutcome {
        val code = "own_app"
        // An own-app refusal carries no irreversible hit and no mismatch reason.
        val content = Refusals.content(code, origin.policy.refusals, before, null, null)
        if (origin.policy.recordsRefusal) {
            followUp.refused(content)
            recorder.result(
                origin.step, call.name, tools.verb(call.name), content,
                tools.portRecord(call.name, args), null, null, 0L,
                origin.policy.source, call.id,
            )
        }
        return ActionOutcome.Refused(code, content, before)
    }

    /**
     * This refusal is neither recorded nor passed to the follow-up; only the outcome carries it.
     */
    private fun refuse(code: String, origin: Origin, before: List<GuardVerdict>): ActionOutcome.Refused =
        ActionOutcome.Refused(
            code,
            Refusals.content(code, origin.policy.refusals, before, null, null),
            before,
        )

    /**
     * The refusal content and the outcome both carry the irreversible hit that needed approval.
     */
    private fun approvalUnavailable(
        call: Part.ToolCall,
        args: JsonObject,
        origin: Origin,
        before: List<GuardVerdict>,
        hit: Irreversible,
        followUp: FollowUp,
    ): ActionOutcome {
        val code = "approval_unavailable"
        val content = Refusals.content(code, origin.policy.refusals, before, hit, null)
        if (origin.policy.recordsRefusal) {
            followUp.refused(content)
            recorder.result(
                origin.step, call.name, tools.verb(call.name), content,
                tools.portRecord(call.name, args), null, null, 0L,
                origin.policy.source, call.id,
            )
        }
        return ActionOutcome.Refused(code, content, before, hit)
    }

    // An irreversible call that still needs confirmation, or whose confirmation did not match.
    private fun blocked(
        call: Part.ToolCall,
        args: JsonObject,
        origin: Origin,
        before: List<GuardVerdict>,
        hit: Irreversible,
        mismatch: String?,
        followUp: FollowUp,
    ): ActionOutcome {
        // The confirmation is logged to the recorder whether or not the refusal itself is
        // recorded.
        recorder.confirmation(hit, if (mismatch != null) "mismatch" else "required")
        // A non-null mismatch reason turns the refusal into confirmation_mismatch and is passed
        // into the refusal content.
        val code = if (mismatch != null) "confirmation_mismatch" else "confirmation_required"
        val content = Refusals.content(code, origin.policy.refusals, before, hit, mismatch)
        if (origin.policy.recordsRefusal) {
            followUp.refused(content)
            recorder.result(
                origin.step, call.name, tools.verb(call.name), content,
                tools.portRecord(call.name, args), null, null,
                0L, origin.policy.source, call.id,
            )
        }
        return ActionOutcome.Refused(code, content, before, hit)
    }

    /**
     * One call ready to run: the arguments are resolved and the
     * before-evidence is taken.
     */
    private class Step(
        val call: Part.ToolCall,
        val args: JsonObject,
        val origin: Origin,
        val before: List<GuardVerdict>,
        val writing: Boolean,
        val offScreen: Boolean,
        val verb: Verb?,
        val traced: String?,
        val followUp: FollowUp,
        val reads: GuardScope?,
        val preset: ToolExecution? = null,
        /** Extra fields merged into the call's result. */
        val note: JsonObject? = null,
        /** The pacing wait before the call, folded into its wait time. */
        val pacedMs: Long = 0L,
        /** Idle scrolls reported by the settle before the write. */
        val idleScrolls: Int = 0,
        /** Whether the call ran inside an outward window. */
        val outward: Boolean = false,
    )
}
