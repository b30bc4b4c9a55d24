package com.pelberio.mika.settings

import com.pelberio.mika.core.chatgpt.SignInException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Which account a browser sign-in is for. */
enum class SignInTarget { ChatGpt, Xai, OpenRouter }

/** A device-code prompt to show: the code to type at [url] before [expiresAt] (epoch millis). */
data class DevicePrompt(val userCode: String, val url: String, val expiresAt: Long)

/** How an account sign-in ended: the connected provider's id, or the failure text to show. */
data class AccountOutcome(
    val target: SignInTarget,
    val providerId: String? = null,
    val failure: String? = null,
)

/**
 * The one browser sign-in that may run at a time. It outlives the settings screen (the user is in
 * the browser meanwhile), so it runs in [scope] with [startService] keeping the process in the
 * foreground ([ChatGptSignInService]) until it ends.
 */
class ChatGptSignIns(
    private val scope: CoroutineScope,
    private val startService: () -> Unit = {},
    private val reportFailure: (String, Throwable?) -> Unit = { _, _ -> },
) {
    private val _running = MutableStateFlow(false)
    val running: StateFlow<Boolean> = _running.asStateFlow()

    private val _device = MutableStateFlow<DevicePrompt?>(null)
    val device: StateFlow<DevicePrompt?> = _device.asStateFlow()

    private val _outcome = MutableStateFlow<AccountOutcome?>(null)
    val outcome: StateFlow<AccountOutcome?> = _outcome.asStateFlow()

    /** The running sign-in's target and its notification title and body. */
    @Volatile var current: Triple<SignInTarget, String?, String?>? = null
        private set

    private var job: Job? = null

    /** Starts a ChatGPT sign-in running [block]; false while another sign-in runs. */
    fun start(block: suspend () -> Unit): Boolean = start(SignInTarget.ChatGpt, null, null, block)

    /** Starts a sign-in for [target]; [title] and [body] go on the keep-alive notification. */
    @Synchronized
    fun start(target: SignInTarget, title: String?, body: String?, block: suspend () -> Unit): Boolean {
        if (_running.value) return false
        _running.value = true
        _device.value = null
        _outcome.value = null
        val mine = Triple(target, title, body)
        current = mine
        runCatching(startService).onFailure { reportFailure("sign-in could not keep the app in the foreground", it) }
        job = scope.launch {
            try {
                block()
            } finally {
                synchronized(this@ChatGptSignIns) { if (current === mine) finished() }
            }
        }
        return true
    }

    /** Stops the running sign-in. */
    fun cancel() {
        job?.cancel()
        finished()
    }

    fun showDevice(prompt: DevicePrompt) {
        _device.value = prompt
    }

    fun finishAccount(outcome: AccountOutcome) {
        _device.value = null
        _outcome.value = outcome
    }

    fun recordFailure(e: SignInException) {
        reportFailure("ChatGPT sign-in failed: ${e.reason}${e.code?.let { " ($it)" }.orEmpty()}", e)
    }

    fun recordAccountFailure(provider: String, reason: String, code: String?) {
        reportFailure("$provider sign-in failed: $reason${code?.let { " ($it)" }.orEmpty()}", null)
    }

    @Synchronized
    private fun finished() {
        job = null
        current = null
        _device.value = null
        _running.value = false
    }
}
