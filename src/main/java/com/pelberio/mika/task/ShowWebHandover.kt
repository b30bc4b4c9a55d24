package com.pelberio.mika.task

import com.pelberio.mika.cap.web.WebHandover
import com.pelberio.mika.cap.web.WebStack

/**
 * 网页环：带原因与提示唤起接管页面，附上任务操作与当前接管的等待键，返回 showForTakeover 的结果。
 */
internal fun showWebHandover(
    stack: WebStack,
    reason: String,
    message: String,
    handoverKey: Int,
    run: TaskRun,
): Boolean = stack.showForTakeover(
    reason,
    message,
    handoverKey,
    WebHandover.taskActions(run.service, handoverKey, run.key),
    { run.takeover?.waitKey },
)
