/*
 * Resolves the package's app label for the waiting state, then waits on the service under a claim
 * key built from package and user, bounded by timeoutMs and the caller's free check.
 */
package com.pelberio.mika.task

import com.pelberio.mika.confirm.ConfirmationNotifier
import com.pelberio.mika.core.uistate.AppWait

/**
 * 等目标应用可用：以应用名进入等待态，按包名与用户的占用键向服务排队等待，超时与空闲判断由调用方给出。
 */
internal suspend fun TaskRun.connectPhoneScreenWait(
    pkg: String,
    user: Int?,
    timeoutMs: Long,
    free: suspend () -> Boolean,
): AppWait {
    val label = ConfirmationNotifier.appLabel(service, pkg)
    return waitingForApp(label) {
        service.awaitPackage(claimKey(pkg, user), key, timeoutMs, free)
    }
}
