package com.pelberio.mika.wechat

import android.content.Context
import android.content.Intent
import android.util.Log
import com.pelberio.mika.core.net.NetProxy
import com.pelberio.mika.core.run.Channel
import com.pelberio.mika.core.run.ChannelInput
import com.pelberio.mika.core.wechat.WechatAccount
import com.pelberio.mika.core.wechat.WechatApi
import com.pelberio.mika.core.wechat.WechatQrStart
import com.pelberio.mika.task.TaskService
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * The WeChat channel's life: QR binding, the on/off switch, the foreground [WechatService] that
 * keeps the poll loop alive, and the hand-off of incoming owner messages to [TaskService] runs.
 */
class WechatRuntime(
    private val app: Context,
    val store: WechatStore,
    private val api: WechatApi = WechatApi(
        NetProxy.shared.client(OkHttpClient.Builder().readTimeout(45, TimeUnit.SECONDS)),
        CHANNEL_VERSION,
    ),
) {
    private val channel = WechatChannel(store, api)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _state = MutableStateFlow(idleState())
    val state: StateFlow<WechatConnectionState> = _state.asStateFlow()

    @Volatile private var loop: Job? = null
    @Volatile private var attached: AutoCloseable? = null

    // A failing loop backs off; a network that comes back restarts it at once.
    private val network = WechatNetwork(app) {
        if (_state.value is WechatConnectionState.Failed) synchronized(this) {
            loop?.cancel()
            loop = null
            sync()
        }
    }

    /** The channel for [id], or null when it is not WeChat's. */
    fun channelFor(id: String): Channel? = if (id == WechatChannel.ID) channel else null

    /** Starts the service when the channel is on and bound; otherwise publishes the idle state. */
    fun ensureRunning() {
        if (store.enabled() && store.account() != null) {
            runCatching { app.startForegroundService(Intent(app, WechatService::class.java)) }
                .onFailure { Log.w(TAG, "WeChat service could not start", it) }
        } else {
            _state.value = idleState()
        }
    }

    fun setEnabled(enabled: Boolean) {
        store.setEnabled(enabled)
        if (enabled) ensureRunning() else stop()
    }

    /** Asks for a login QR code. */
    suspend fun startLogin(): WechatQrStart = withContext(Dispatchers.IO) { api.startLogin() }

    /**
     * Polls the QR login until it is confirmed (the account is saved and the channel turned on) or
     * lapses (null).
     */
    suspend fun awaitLogin(qrcode: String): WechatAccount? = withContext(Dispatchers.IO) {
        while (isActive) {
            val s = api.pollLogin(qrcode)
            when (s.status) {
                "confirmed" -> {
                    val token = s.botToken ?: error("login confirmed without a token")
                    val account = WechatAccount(
                        token = token,
                        baseUrl = s.baseUrl?.takeIf { it.isNotBlank() } ?: error("login confirmed without a base URL"),
                        ownerId = s.userId ?: error("login confirmed without an owner"),
                        botId = s.botId,
                    )
                    store.saveAccount(account)
                    setEnabled(true)
                    return@withContext account
                }
                "expired" -> return@withContext null
            }
            delay(LOGIN_POLL_MS)
        }
        null
    }

    /** Forgets the bound account and stops the channel. */
    fun unbind() {
        stop()
        store.clear()
        _state.value = idleState()
    }

    /**
     * Called by the service: starts the poll loop when the channel is on and bound. False when the
     * service has nothing to keep alive.
     */
    @Synchronized
    fun sync(): Boolean {
        if (!store.enabled() || store.account() == null) {
            _state.value = idleState()
            return false
        }
        if (loop?.isActive == true) return true
        network.start()
        attached?.close()
        attached = channel.start { input ->
            if (input is ChannelInput.Text) {
                TaskService.startChannel(app, input.peer, input.messageId, input.text)
            }
        }
        _state.value = WechatConnectionState.Connecting
        loop = scope.launch {
            var failures = 0
            while (isActive) {
                try {
                    channel.pollOnce()
                    failures = 0
                    // Published under the lock stop() holds, and only while this loop has not been stopped.
                    synchronized(this@WechatRuntime) { if (isActive) _state.value = WechatConnectionState.Connected }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    failures++
                    Log.w(TAG, "WeChat poll failed", e)
                    synchronized(this@WechatRuntime) { if (isActive) _state.value = WechatConnectionState.Failed(e.message ?: e.javaClass.simpleName) }
                    delay(minOf(RETRY_MS * failures, MAX_RETRY_MS))
                }
            }
        }
        return true
    }

    /** Stops the poll loop and detaches the input sink. */
    @Synchronized
    fun stop() {
        loop?.cancel()
        loop = null
        attached?.close()
        attached = null
        network.stop()
        _state.value = idleState()
        runCatching { app.stopService(Intent(app, WechatService::class.java)) }
    }

    private fun idleState(): WechatConnectionState = when {
        store.account() == null -> if (store.enabled()) WechatConnectionState.NeedsBinding else WechatConnectionState.Off
        !store.enabled() -> WechatConnectionState.Off
        else -> WechatConnectionState.Connecting
    }

    private companion object {
        const val TAG = "MikaWechat"
        const val CHANNEL_VERSION = "1.0.2"
        const val LOGIN_POLL_MS = 1_500L
        const val RETRY_MS = 2_000L
        const val MAX_RETRY_MS = 60_000L
    }
}
