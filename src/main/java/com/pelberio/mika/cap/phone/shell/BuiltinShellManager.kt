package com.pelberio.mika.cap.phone.shell

import android.content.Context
import com.pelberio.mika.core.shell.BuiltinShellControl
import com.pelberio.mika.core.shell.BuiltinShellFailure
import com.pelberio.mika.core.shell.BuiltinShellFix
import com.pelberio.mika.core.shell.BuiltinShellStatus
import com.pelberio.mika.core.shell.HelperRestart
import com.pelberio.mika.core.shell.PairingDiscovery
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The built-in shell: pairs with the phone's own Wireless debugging, then brings the privileged helper
 * up through [wire]. The shell runs once the helper's binder reaches [hub]; it is down again when the
 * binder dies. Whether this phone was paired is kept in preferences, so [start] reconnects after a
 * restart without asking for a code.
 */
class BuiltinShellManager(
    context: Context,
    private val hub: HelperHub,
    private val wire: AdbWire,
    autoOnWanted: () -> Boolean = { false },
) : BuiltinShellControl {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override val paired: Boolean get() = prefs.getBoolean(PAIRED, false)

    /** A paired phone restarts its helper over Wireless debugging; a helper up without pairing came by the USB command. */
    override val restart: HelperRestart
        get() = when {
            paired -> HelperRestart.Wireless
            hub.shell.value != null -> HelperRestart.UsbCommand
            else -> HelperRestart.None
        }

    /** Turns Wireless debugging on before a reconnect, when the user applied that recovery. */
    val wirelessAutoOn = WirelessAutoOn(context, autoOnWanted)

    private val _status = MutableStateFlow<BuiltinShellStatus>(BuiltinShellStatus.NotPaired)
    override val status: StateFlow<BuiltinShellStatus> = _status.asStateFlow()

    private val _discovery = MutableStateFlow<PairingDiscovery>(PairingDiscovery.Idle)
    override val pairingDiscovery: StateFlow<PairingDiscovery> = _discovery.asStateFlow()

    init {
        scope.launch {
            hub.shell.collect { shell ->
                when {
                    shell != null -> _status.value = BuiltinShellStatus.Running
                    _status.value == BuiltinShellStatus.Running ->
                        _status.value = if (paired) BuiltinShellStatus.Connecting else BuiltinShellStatus.NotPaired
                }
            }
        }
    }

    /** At app start: a paired phone whose helper is down brings it up again. */
    fun start() {
        if (!paired || hub.shell.value != null) return
        scope.launch { connect(null) }
    }

    /** Connects on a port the user read off the Wireless debugging page. */
    suspend fun connectWithPort(port: Int): Boolean = connect(port)

    override fun startDiscovery() {
        _discovery.value = PairingDiscovery.Searching
        wire.discoverPairing { port -> _discovery.value = PairingDiscovery.Found(port) }
    }

    override fun stopDiscovery() {
        wire.stopDiscovery()
        _discovery.value = PairingDiscovery.Idle
    }

    override suspend fun startPairing(code: String, port: Int?): Boolean {
        val at = port ?: (_discovery.value as? PairingDiscovery.Found)?.port
        if (at == null) {
            _status.value = BuiltinShellStatus.Failed(BuiltinShellFailure.PairingWindowClosed, BuiltinShellFix.OpenWirelessDebugging)
            return false
        }
        _status.value = BuiltinShellStatus.Connecting
        if (!wire.pair(at, code)) {
            _status.value = BuiltinShellStatus.Failed(BuiltinShellFailure.WrongCode, BuiltinShellFix.RePair)
            return false
        }
        prefs.edit().putBoolean(PAIRED, true).apply()
        stopDiscovery()
        return connect(null)
    }

    override suspend fun unpair() {
        wire.forget()
        prefs.edit().putBoolean(PAIRED, false).apply()
        hub.forget()
        _status.value = BuiltinShellStatus.NotPaired
    }

    /** The helper is up once its binder arrives; until then the shell stays Connecting. */
    private suspend fun connect(port: Int?): Boolean {
        if (hub.shell.value != null) return true
        _status.value = BuiltinShellStatus.Connecting
        wirelessAutoOn.ensureOn()
        val started = runCatching { wire.startHelper(port, hub.issueLaunchNonce()) }.getOrDefault(false)
        if (!started && hub.shell.value == null) {
            _status.value = BuiltinShellStatus.Failed(BuiltinShellFailure.ConnectFailed, BuiltinShellFix.Retry)
        }
        return started
    }

    private companion object {
        const val PREFS = "mika_builtin_shell"
        const val PAIRED = "paired"
    }
}
