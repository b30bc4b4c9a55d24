/*
 * Stand-in for the phone's own adbd as the built-in shell sees it (the real one cannot be had
 * off the phone), for tests only. It shows a wireless-debugging "pair with code" dialog with
 * [code] on [port]; pairing with that code on that port (or with no port once discovery found it)
 * starts the shell. The shell runs the few commands the app sends: `settings get|put|delete
 * secure KEY [VALUE]`, `pm grant|revoke PKG PERMISSION` and `cmd deviceidle whitelist +PKG|-PKG`,
 * joined by `;`, against its own settings, grants and whitelist. The accessibility service in the
 * settings list comes up again ([accessibility]) when it is taken out of the list and put back.
 */
package stubs.device

import com.pelberio.mika.core.shell.A11yObservation
import com.pelberio.mika.core.shell.BuiltinShellControl
import com.pelberio.mika.core.shell.BuiltinShellStatus
import com.pelberio.mika.core.shell.PairingDiscovery
import com.pelberio.mika.core.shell.ShellCommandRunner
import kotlinx.coroutines.flow.MutableStateFlow

class AdbDeviceStandIn(private val code: String, private val port: Int, private val service: String) : BuiltinShellControl {
    override val status = MutableStateFlow<BuiltinShellStatus>(BuiltinShellStatus.NotPaired)
    override val pairingDiscovery = MutableStateFlow<PairingDiscovery>(PairingDiscovery.Idle)
    override var paired = false
        private set

    val settings = HashMap<String, String>()
    val grants = HashSet<String>()
    val whitelist = HashSet<String>()
    /** Every command the shell ran, in order. */
    val commands = mutableListOf<String>()
    /** The service as enabled in settings, and whether it runs. */
    val accessibility = MutableStateFlow(A11yObservation(enabled = false, connected = false))

    /** What the pairing dialog shows. */
    fun pairingDialog(): List<String> = listOf("Pair with device", "Wi-Fi pairing code", code, "IP address & Port", "192.168.1.20:$port")

    override fun startDiscovery() { pairingDiscovery.value = PairingDiscovery.Found(port) }
    override fun stopDiscovery() { pairingDiscovery.value = PairingDiscovery.Idle }

    override suspend fun startPairing(code: String, port: Int?): Boolean {
        val at = port ?: (pairingDiscovery.value as? PairingDiscovery.Found)?.port
        if (code.filter(Char::isDigit) != this.code.filter(Char::isDigit) || at != this.port) return false
        paired = true
        status.value = BuiltinShellStatus.Running
        return true
    }

    override suspend fun unpair() {
        paired = false
        status.value = BuiltinShellStatus.NotPaired
    }

    /** The shell, while it runs. */
    fun shell(): ShellCommandRunner? = if (status.value != BuiltinShellStatus.Running) null else ShellCommandRunner { line ->
        runCatching { line.split(';').map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n") { run(it) } }
    }

    @Synchronized private fun run(command: String): String {
        commands += command
        val w = Regex("'[^']*'|\\S+").findAll(command).map { it.value.trim('\'') }.toList()
        return when {
            w.take(3) == listOf("settings", "get", "secure") -> settings[w[3]] ?: "null"
            w.take(3) == listOf("settings", "put", "secure") -> { settings[w[3]] = w[4]; changed(); "" }
            w.take(3) == listOf("settings", "delete", "secure") -> { settings.remove(w[3]); changed(); "" }
            w.take(2) == listOf("pm", "grant") -> { grants += "${w[2]} ${w[3]}"; "" }
            w.take(2) == listOf("pm", "revoke") -> { grants -= "${w[2]} ${w[3]}"; "" }
            w.take(3) == listOf("cmd", "deviceidle", "whitelist") ->
                { if (w[3].startsWith("+")) whitelist += w[3].drop(1) else whitelist -= w[3].drop(1); "" }
            else -> throw IllegalArgumentException("/system/bin/sh: ${w.first()}: not found")
        }
    }

    private fun changed() {
        val listed = settings["enabled_accessibility_services"].orEmpty().split(':').any { it.equals(service, ignoreCase = true) }
        val was = accessibility.value
        // Taken out of the list, the service stops; put back, it starts afresh.
        accessibility.value = when {
            !listed -> A11yObservation(enabled = false, connected = false)
            !was.enabled -> A11yObservation(enabled = true, connected = true)
            else -> was
        }
    }
}
