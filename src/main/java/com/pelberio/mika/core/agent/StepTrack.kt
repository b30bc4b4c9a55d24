/*
 * Carries facts about each finished step into the next one: after() overwrites the fields, and
 * context() packs them into a StepContext, so after must run before the next step's context call.
 */
package com.pelberio.mika.core.agent

import com.pelberio.mika.core.tool.Verb

/**
 * 按步维护的跨步状态:每步做完后写,下一步打包成 [StepContext] 读。
 */
class StepTrack {
    /** 上一步的动作有没有成功 */
    private var ok = true
    /** 上一步是否命中过护栏 */
    private var guard = false
    /** 上一步动作后画面有没有变化。null = 未知 */
    private var changed: Boolean? = null
    /** 上一步是否自救动作 */
    private var recovery = false
    /** 当前前台 App 的包名。一步拿不到(null)就沿用最后一次有值的记忆 */
    private var app: String? = null
    /** 上一步之前的前台包名 */
    private var appBefore: String? = null
    /** 上一步是否切进别的 App */
    private var switched = false

    /** 把当前的跨步状态打包成 [StepContext] */
    fun context(step: Int, hasImages: Boolean) = StepContext(
        step = step, lastOk = ok, lastHadGuard = guard, lastChanged = changed, lastWasRecovery = recovery,
        sameAppAsLast = !switched && app != null && app == appBefore, hasImages = hasImages,
    )

    /** 把上一步标记为自救动作 */
    fun markRecovery() { recovery = true }

    /**
     * 一步做完后回写。app 为 null = 这步拿不到前台包名,沿用记忆不覆写;switched 由动词判断。
     */
    fun after(verb: Verb, ok: Boolean, guard: Boolean, changed: Boolean?, recovery: Boolean, app: String?) {
        // Recovery is true if the caller says so or the verb is in ModelRouter.RECOVERY_VERBS; a
        // markRecovery flag lasts only until this overwrite.
        this.ok = ok; this.guard = guard; this.changed = changed; this.recovery = recovery || verb in ModelRouter.RECOVERY_VERBS
        // Taken before app is updated, so it holds the package remembered from the previous step.
        appBefore = this.app
        if (app != null) this.app = app
        // A switch verb makes sameAppAsLast false even when the package did not change.
        switched = verb in ModelRouter.APP_SWITCH_VERBS
    }
}
