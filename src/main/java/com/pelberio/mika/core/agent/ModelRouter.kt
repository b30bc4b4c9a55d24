package com.pelberio.mika.core.agent

import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.tool.Verb

/**
 * Picks main or light model per step. The light model takes plain follow-up steps (the last one
 * worked, the screen changed, same app, no guard, no recovery, no images); after [maxTroubles]
 * rejected light steps, or on an account or model fault, routing is switched off for the task.
 */
class ModelRouter(
    private val main: ChatModel,
    private val light: ChatModel,
    private val maxTroubles: Int = 3,
) {
    private var troubles = 0
    private var disabled = false

    /** True while light steps may still be routed. */
    val active: Boolean get() = !disabled && troubles < maxTroubles

    fun isLight(m: ChatModel): Boolean = m === light && light !== main

    fun pick(ctx: StepContext): ChatModel {
        if (!active) return main
        val easy = ctx.step > 1 && ctx.lastOk && !ctx.lastHadGuard && ctx.lastChanged != false &&
            !ctx.lastWasRecovery && ctx.sameAppAsLast && !ctx.hasImages
        return if (easy) light else main
    }

    /** A light step was rejected or failed. */
    fun noteTrouble() { troubles++ }

    /** The light model is unusable for the rest of the task. */
    fun disable() { disabled = true }

    companion object {
        /** Verbs that count as a recovery move. */
        val RECOVERY_VERBS: Set<Verb> = setOf(Verb.Back, Verb.Diagnose, Verb.ViewPastScreens)

        /** Verbs that switch to another app or page. */
        val APP_SWITCH_VERBS: Set<Verb> = setOf(Verb.LaunchApp, Verb.OpenLink, Verb.Navigate)

        /** Verbs that only the main model may choose. */
        private val MAIN_ONLY: Set<Verb> = setOf(
            Verb.HandToUser, Verb.AskUser, Verb.RequestConfirmation, Verb.SpawnAgent, Verb.ScheduleTask,
            Verb.MemorySave, Verb.SkillSave, Verb.ProfileEdit, Verb.ShareText, Verb.ShareFile,
            Verb.SetAlarm, Verb.SetTimer, Verb.AddCalendarEvent,
        )

        /** True when the call must go to the main model: a main-only verb, or a tool no verb names. */
        fun mainOnly(name: String, verb: Verb?): Boolean = verb == null || verb in MAIN_ONLY
    }
}
