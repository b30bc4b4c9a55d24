/*
 * Builds an AgentDisplay from the shell and the metrics' pixel width, height and density. It also
 * takes the DisplayManager fetched from the task run's service, and each invoke call creates a new
 * display.
 */
package com.pelberio.mika.task

import android.hardware.display.DisplayManager
import android.util.DisplayMetrics
import com.pelberio.mika.cap.phone.display.AgentDisplay
import com.pelberio.mika.shell.IMikaShell

internal class AgentDisplayFactory(
    private val shell: IMikaShell,
    private val metrics: DisplayMetrics,
    private val taskRun: TaskRun,
) {
    suspend operator fun invoke(): AgentDisplay =
        AgentDisplay(
            shell,
            metrics.widthPixels,
            metrics.heightPixels,
            metrics.densityDpi,
            taskRun.service.getSystemService(DisplayManager::class.java),
        )
}
