/*
 * Wraps startLogin in a no-argument callback that captures the scope, the shared login state
 * holders, the runtime and both texts, so a click handler can start a login without passing
 * anything.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.pelberio.mika.wechat.WechatRuntime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Each call of the returned lambda invokes startLogin again with the same captured holders, so
 * repeated calls all write into the same state objects.
 */
private fun startLoginAction(
    scope: CoroutineScope,
    loginJob: MutableState<Job?>,
    actionError: MutableState<String?>,
    loginError: MutableState<String?>,
    loginContent: MutableState<String?>,
    loginBusy: MutableState<Boolean>,
    loginGeneration: MutableIntState,
    runtime: WechatRuntime,
    expiredText: String,
    loginFailedText: String,
    bound: MutableState<Boolean>,
): () -> Unit =
    {
        startLogin(
            scope = scope,
            loginJob = loginJob,
            actionError = actionError,
            loginError = loginError,
            loginContent = loginContent,
            loginBusy = loginBusy,
            loginGeneration = loginGeneration,
            runtime = runtime,
            expiredText = expiredText,
            loginFailedText = loginFailedText,
            bound = bound,
        )
    }
