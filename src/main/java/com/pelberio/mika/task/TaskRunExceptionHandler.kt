package com.pelberio.mika.task

import android.util.Log
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Installed on task-side jobs: a failure there is logged instead of going
 * unhandled.
 */
internal val taskSideExceptionHandler = CoroutineExceptionHandler { _, e ->
    Log.w("MikaTask", "task side job failed", e)
}
