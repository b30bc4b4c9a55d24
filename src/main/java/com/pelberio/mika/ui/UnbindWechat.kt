/*
 * Unbinds the runtime off the main thread and records the outcome in shared state: success clears
 * bound, other exceptions set the error text.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.MutableState
import com.pelberio.mika.wechat.WechatRuntime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun CoroutineScope.unbindWechat(
    actionFailedText: String,
    runtime: WechatRuntime,
    bound: MutableState<Boolean>,
    actionError: MutableState<String?>,
    actionBusy: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) { runtime.unbind() }
        bound.value = false
    } catch (error: CancellationException) {
        // Cancellation is rethrown rather than shown as a failed action.
        throw error
    } catch (_: Exception) {
        actionError.value = actionFailedText
    } finally {
        // Runs on every path, including cancellation, so busy never stays stuck.
        actionBusy.value = false
    }
}
