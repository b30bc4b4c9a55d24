package com.pelberio.mika.task

import android.util.DisplayMetrics
import com.pelberio.mika.cap.sandbox.SandboxDirs
import com.pelberio.mika.cap.web.WebStack

/**
 * The workspace is per conversation.
 */
internal suspend fun makeWebStack(run: TaskRun, metrics: DisplayMetrics): WebStack { val d = SandboxDirs(run.service); return WebStack.create(run.service, run.key, metrics.widthPixels, metrics.heightPixels, metrics.densityDpi, workspace = WebStack.Workspace(d.workspace(run.conversationId), d.gate, d.tree)) }
