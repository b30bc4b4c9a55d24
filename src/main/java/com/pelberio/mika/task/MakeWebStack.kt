package com.pelberio.mika.task

import android.content.Context
import android.util.DisplayMetrics
import com.pelberio.mika.cap.sandbox.SandboxDirs
import com.pelberio.mika.cap.web.WebStack

/**
 * Throws ClassCastException if run.service is not a Context. The workspace is per conversation.
 */
internal suspend fun makeWebStack(run: TaskRun, metrics: DisplayMetrics): WebStack { val d = SandboxDirs(run.service as Context); return WebStack.create(run.service as Context, run.key, metrics.widthPixels, metrics.heightPixels, metrics.densityDpi, workspace = WebStack.Workspace(d.workspace(run.conversationId), d.gate, d.tree)) }
