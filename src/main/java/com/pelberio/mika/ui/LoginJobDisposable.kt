/*
 * Builds a disposal result that cancels whatever login job is stored when the effect leaves
 * composition; a null job is skipped.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

private fun loginJobDisposable(loginJob: MutableState<Job?>): DisposableEffectResult =
    object : DisposableEffectResult {
        override fun dispose() {
            loginJob.value?.cancel()
        }
    }
