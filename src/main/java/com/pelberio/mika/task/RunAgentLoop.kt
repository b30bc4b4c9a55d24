package com.pelberio.mika.task

import com.pelberio.mika.core.agent.AgentLoop
import com.pelberio.mika.core.run.RunSpec

/** 以本次运行的收件箱跑 agent 循环，返回结束时的任务状态。 */
internal suspend fun TaskRun.runAgentLoop(
    agentLoop: AgentLoop,
    spec: RunSpec,
) = agentLoop.run(spec, inbox)
