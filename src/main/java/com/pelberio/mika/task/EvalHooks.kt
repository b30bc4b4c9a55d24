/*
 * Holds script-set hooks that let an evaluation run answer paused task states automatically, plus
 * overrides for step caps, takeover choice, pace, learning and memory. Every field starts empty or
 * off, so a paused task waits for a person until a script sets a hook; answerFor and decisionFor
 * turn a TaskState into an automatic reply or decision, or null.
 */
package com.pelberio.mika.task

import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.cap.phone.OperatingPace
import com.pelberio.mika.core.gate.ConfirmationRequest

/**
 * 评测用的钩子：脚本化任务里把暂停态即时自动回答。
 * 默认全空，暂停态留给真人。
 */
internal class EvalHooks {

    /**
     * WaitingInput 的自动回答：收到问题与候选项，返回回答文本；
     * 返回 null 或空白 = 不回答，走人在回路。
     */
    @Volatile var autoAnswer: ((question: String, suggestions: List<String>) -> String?)? = null

    /** 步数耗尽时的接管选择，默认 "cancel"。 */
    @Volatile var onTakeover: String = "cancel"

    /** 单格步数封顶的脚本覆写：null = 用默认。 */
    @Volatile var maxSteps: Int? = null

    /**
     * 放行/拒绝决策器（ConfirmationRequest → 放行与否）。
     * 只在 WaitingConfirmation 时被调（WaitingInput 走 [autoAnswer]）。
     * null = 不管，人在回路。
     */
    @Volatile var autoDecideConfirmation: ((ConfirmationRequest) -> Boolean)? = null

    /** 跑法旋钮（[OperatingPace]）的脚本覆写：null = 不覆写。 */
    @Volatile var operatingPace: OperatingPace? = null

    /** 回到默认值。 */
    fun reset() {
        // Restores the same values the field initialisers give, including the three fields
        // declared below this method.
        autoAnswer = null
        onTakeover = "cancel"
        maxSteps = null
        autoDecideConfirmation = null
        learnSkills = null
        autoApproveSkillDrafts = false
        rememberMemory = null
        operatingPace = null
    }

    /** 学习开关覆写：null = 不覆写。 */
    @Volatile var learnSkills: Boolean? = null

    /** 自动批准新习法草案。 */
    @Volatile var autoApproveSkillDrafts: Boolean = false

    /** 记事本开关覆写：null = 不覆写。 */
    @Volatile var rememberMemory: Boolean? = null

    /** 给挂起态自动决断定一封真回答，没有就 null（走人在回路）。 */
    internal fun answerFor(state: TaskState): String? {
        if (state !is TaskState.WaitingInput) return null
        // The hook's reply is trimmed and an empty result becomes null, so "  ok " yields "ok"
        // while "   " yields null and the task keeps waiting.
        return autoAnswer?.invoke(state.prompt, state.options)?.trim()?.takeIf { it.isNotEmpty() }
    }

    /** 对挂起态给一份放行决策，没有就 null（等人按按钮）。 */
    internal fun decisionFor(state: TaskState): Boolean? {
        if (state !is TaskState.WaitingConfirmation) return null
        // Null comes back both for other states and when no decider is set; only a set decider
        // gives true or false.
        return autoDecideConfirmation?.invoke(state.request)
    }
}
