package com.pelberio.mika.task

import android.util.DisplayMetrics
import com.pelberio.mika.cap.phone.display.AgentDisplay
import com.pelberio.mika.core.tool.ToolDispatcher
import com.pelberio.mika.core.uistate.AppAccessScreenPort
import com.pelberio.mika.settings.AppAccessStore
import com.pelberio.mika.shell.IMikaShell
import kotlin.jvm.internal.Ref

/** Releases an agent display its resource scope let go of. */
internal val displayAcquireFilter: (AgentDisplay) -> Unit = AgentDisplayRelease

/** Makes the agent display of [run] at the phone's [metrics]. */
internal fun displayAcquireFactory(shell: IMikaShell, metrics: DisplayMetrics, run: TaskRun): suspend () -> AgentDisplay =
    { AgentDisplayFactory(shell, metrics, run)() }

/** Whether the app in front of the run's screen may be shown in its preview; false before the guard is up. */
internal fun executePreviewAllowed(accessGuard: Ref.ObjectRef<AppAccessScreenPort?>): Boolean =
    accessGuard.element?.previewAllowed() ?: false

/** Mirrors [display]'s frames into the run's preview for as long as the run's side scope lives. */
internal suspend fun TaskRun.runDisplayDispatch(
    display: AgentDisplay,
    dispatcher: Ref.ObjectRef<ToolDispatcher?>,
    accessGuard: Ref.ObjectRef<AppAccessScreenPort?>,
) = FramesJob(display, dispatcher, this, accessGuard).run()

/** Drops the preview whenever the user's app access rules stop allowing it. */
internal suspend fun TaskRun.runAppAccess(
    appAccess: AppAccessStore,
    dispatcher: Ref.ObjectRef<ToolDispatcher?>,
    accessGuard: Ref.ObjectRef<AppAccessScreenPort?>,
) = AccessStateJob(appAccess, dispatcher, this, accessGuard).run()
