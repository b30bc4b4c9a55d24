package com.pelberio.mika.task

import com.pelberio.mika.cap.phone.a11y.launchableApps

import kotlinx.coroutines.CoroutineScope

/** The phone's launchable apps, read through [launchableApps] with this app's package name. */
internal class PhoneScreenLaunchableApps(
    private val taskRun: TaskRun,
) {
    /**
     * Each pair comes from launchableApps, which is given this app's package name.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<Pair<String, String>> =
        launchableApps(taskRun.service.packageManager, taskRun.service.packageName)
}
