package com.pelberio.mika.task

/**
 * A null argument skips its step; resources closes in every case.
 */
suspend fun TaskRun.finishRun(
    phone: TaskRun.PhoneSide?,
    record: com.pelberio.mika.record.RunHandle?,
    mute: AudioMute?,
    watcher: DeviceStateWatcher?,
    resources: com.pelberio.mika.core.resource.ResourceScope,
    afterTask: com.pelberio.mika.core.uistate.AfterTaskMarks?,
    tally: com.pelberio.mika.core.usage.RunUsageTally,
    runStore: com.pelberio.mika.record.RunStore?,
) {
    try {
    // The after-task pass needs the shell; skip it once the shell is gone.
    val afterTaskOutcome = phone?.let { ps ->
        if (shellDied) null else {
            (ps.display.current as com.pelberio.mika.cap.phone.display.AgentDisplay?)
                ?.let { d -> AppsAfterTaskEnd.finish(ps.shell, d.displayId, afterTask) }
        }
    }
    record?.let { r ->
        afterTaskOutcome?.let {
            r.event(com.pelberio.mika.core.record.RunEvent.State(
                System.currentTimeMillis(), "apps_after_task", it.detail))
        }
        r.event(tally.event(System.currentTimeMillis()))   // the usage summary line
        /**
         * Close comes after both events are written.
         */
        r.close()
        // Debug builds mirror the finished run's records to external storage.
        if (com.pelberio.mika.BuildConfig.DEBUG) runStore?.mirrorToExternal(r.runId)
    }
    try {
        mute?.restoreAll()
    } finally {
        // The recovery ledger ends with the run even if restoring fails.
        recovery.endRun(key)
    }
    // The watcher stays open if restoreAll or endRun throws.
    watcher?.close()
    } finally {
        // The resource scope closes however the steps above end.
        resources.close()
    }
}
