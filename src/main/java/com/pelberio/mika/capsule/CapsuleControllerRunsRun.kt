package com.pelberio.mika.capsule

import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.takeover.Takeover
import com.pelberio.mika.task.TaskRun

/** 一条任务的小窗快照。 */
internal suspend fun CapsuleController.capsuleControllerRunsRun(
    r: TaskRun,
    s: TaskState,
    stage: Takeover.Stage,
    acts: List<RunEvent.Activity>,
    display: Int,
    web: Boolean,
) = CapsuleRun(r.key, r.conversationId, s, stage, r.goal, exchange(r, s, acts), runId = r.runId.value, hasScreen = display >= 0 || web)
