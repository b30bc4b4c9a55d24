/*
 * Builds the non-completion endings as TaskState.Failed values with Chinese user text, each tagged
 * with a FailKind. afterAction and afterFinalTurn judge an action's Outcome, while the other
 * builders cover the step limit, model stops and errors, and guard verdicts, whose code picks a
 * fixed phrase with a generic fallback.
 */
package com.pelberio.mika.core.agent

import com.pelberio.mika.core.guard.GuardVerdict
import com.pelberio.mika.core.model.ModelError
import com.pelberio.mika.core.tool.Outcome

/**
 * 终止规则集:造出"非完成"的几种任务结局及其文案。
 */
object StopRules {

    /**
     * 一个动作做完之后的裁决:工具判失败 → Failed;护栏否决 → Failed;
     * 都不命中 → null,任务继续。
     *
     * 工具自己的失败先于护栏判断。
     */
    fun afterAction(outcome: Outcome, stop: GuardVerdict?): TaskState? = when {
        // A tool failure wins even when a guard verdict is also present, so its message is
        // reported instead of the guard's.
        outcome is Outcome.Failure -> TaskState.Failed(outcome.message, FailKind.GaveUp)
        // A non-null verdict ends the task through guard(); null from the whole expression means
        // keep going.
        stop != null -> guard(stop)
        else -> null
    }

    /**
     * 最后一轮的裁决:工具失败照实报失败,否则报 [stepLimit]。
     */
    fun afterFinalTurn(outcome: Outcome, maxSteps: Int): TaskState =
        if (outcome is Outcome.Failure) TaskState.Failed(outcome.message, FailKind.GaveUp)
        else stepLimit(maxSteps)

    /** 步数上限 */
    fun stepLimit(maxSteps: Int) =
        TaskState.Failed("已达到 $maxSteps 步上限,任务没有完成。", FailKind.StepLimit)

    /**
     * 模型停了、没给最终答复 —— 不是"任务完成了"。
     */
    fun noAnswer() = TaskState.Failed("模型停止了操作,没有给出回答。", FailKind.Model)

    /**
     * 模型把工具调用当纯文本吐出来了 = 模型没能执行操作。
     */
    fun toolCallAsText() =
        TaskState.Failed("模型的工具调用没有被服务端识别,原样作为文字返回了,没能执行。", FailKind.Model)

    /**
     * 模型调用失败的任务终局:ModelError 走 [userReason],其他异常报异常信息(没有时报类名)。
     */
    fun modelFailed(e: Throwable): TaskState.Failed =
        if (e is ModelError) TaskState.Failed(userReason(e), FailKind.Model)
        else TaskState.Failed("模型调用异常:" + (e.message ?: e::class.simpleName), FailKind.Model)

    /**
     * 护栏裁决的失败文案:代码 + 人话。
     */
    fun guard(v: GuardVerdict) = TaskState.Failed(
        "已安全停止(${v.code}):" + when (v.code) {
            "no_progress" -> "操作多次后画面一直没有变化"
            "read_loop" -> "页面没有变化,反复读也读不出要找的内容"
            "repeating_action" -> "同一个操作反复执行仍没有效果"
            "too_many_failures" -> "操作连续失败"
            "sandbox_loop" -> "同一条命令原样重复仍然失败"
            else -> "触发了操作保护"
        } + "。",
        FailKind.Guard,
    )
}
