package com.pelberio.mika.task

import com.pelberio.mika.cap.phone.a11y.AppCopyReader
import com.pelberio.mika.cap.phone.a11y.launchableApps
import com.pelberio.mika.core.uistate.AppCopy
import com.pelberio.mika.shell.IMikaShell

import kotlinx.coroutines.CoroutineScope

/** Reads [AppCopy] for the launchable apps through [AppCopyReader], using the shell. */
internal class PhoneScreenAppCopy(
    private val shell: IMikaShell,
    private val taskRun: TaskRun,
) {
    /** The copy for each launchable app; null when reading fails. */
    suspend operator fun invoke(scope: CoroutineScope): List<AppCopy>? {
        // Any failure from listing the apps or from the reader gives null instead of an exception,
        // so callers must handle null.
        return try {
            AppCopyReader.read(shell, launchableApps(taskRun.service.packageManager, taskRun.service.packageName))
        } catch (e: Throwable) {
            null
        }
    }
}
