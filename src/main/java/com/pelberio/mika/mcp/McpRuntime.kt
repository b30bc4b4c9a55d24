package com.pelberio.mika.mcp

import android.content.Context
import android.content.Intent
import android.util.Log

import com.pelberio.mika.core.mcp.McpUsb
import com.pelberio.mika.core.remote.RelayClient
import com.pelberio.mika.core.remote.RelayGateway
import com.pelberio.mika.core.remote.RelayState
import com.pelberio.mika.core.remote.RemoteAccess
import com.pelberio.mika.core.remote.RemoteActivity
import com.pelberio.mika.core.remote.RemoteEndpoints
import com.pelberio.mika.core.remote.RemoteHost
import com.pelberio.mika.core.remote.RemoteTasks
import com.pelberio.mika.core.shell.HelperHandoff
import com.pelberio.mika.device.AndroidDeviceAccess
import com.pelberio.mika.settings.McpSettings
import com.pelberio.mika.settings.McpUsbSettings
import com.pelberio.mika.settings.RelaySettings

import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The computer-access server.
 *
 * Derives what to run from two switches — this device's access and the phone's
 * USB connection — plus the relay settings. Owns the [RemoteHost] listener and
 * the [RelayClient], and starts or stops [McpService] to keep the process alive
 * while anything is active; [McpService] holds no server of its own.
 */
class McpRuntime(
    private val context: Context,
    val settings: McpSettings,
    val usb: McpUsbSettings,
    private val tasks: RemoteTasks,
    val device: AndroidDeviceAccess,
    val relaySettings: RelaySettings,
) {
    private val _state = MutableStateFlow<McpServerState>(McpServerState.Off)
    val state: StateFlow<McpServerState> = _state.asStateFlow()

    /** What the listener was bound with, so a change can be told apart from a no-op. */
    private var hostListen: McpModes.Listen = McpModes.Listen.Off

    @Volatile private var host: RemoteHost? = null

    private val endpoints: RemoteEndpoints = RemoteEndpoints(
        tasks = tasks,
        serverVersion = "1.5.229",
        device = device.access,
    )

    /**
     * Gate for calls arriving through the relay: accepted only while the relay is
     * enabled, with the access token. The device-access position comes from the
     * relay's own consent switch.
     */
    private val relayAccess: RemoteAccess = RemoteAccess(
        token = { if (relaySettings.config.value.enabled) settings.token() else null },
    )

    /**
     * The handler reads the relay config on every request. Toggling the relay or its device-access
     * switch therefore takes effect without restarting the client.
     */
    private val relay: RelayClient = RelayClient(
        scope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
        handle = { request ->
            relayAccess.handle(request) { body ->
                endpoints.handle(body, relaySettings.config.value.deviceAccess)
            }
        },
    )

    /** The network path the relay depends on; started and stopped alongside [relay]. */
    private val relayNetwork = RelayNetwork(context, relay::reconnect)

    val relayState: StateFlow<RelayState>
        get() = relay.state

    /** Whether anything — the local listener or the relay — needs the service. */
    private val active: Boolean
        get() = listen() != McpModes.Listen.Off || relaySettings.config.value.enabled

    /**
     * When nothing is active, an empty RemoteActivity is reported instead of the last counts from
     * endpoints.
     */
    val activity: RemoteActivity
        get() = if (active) endpoints.activity.value else RemoteActivity()

    /**
     * Pair this phone to a gateway.
     *
     * **Throws** when already paired, or when the gateway cannot be parsed or
     * refuses the pairing. The caller must surface that.
     */
    suspend fun pairRelay(gateway: String, code: String) {
        // Refuse up front rather than hit the gateway and throw the result away.
        check(!relaySettings.config.value.paired) {
            "Unpair the previous gateway first"
        }
        // parse runs before any network call, so a malformed gateway throws without contacting
        // anything.
        val remote = RelayGateway(RelayGateway.parse(gateway), RelayGateway.http())
        val pairing = remote.pair(code)
        try {
            relaySettings.save(pairing)
        } catch (e: Exception) {
            // Saving failed but the gateway has already recorded this pairing:
            // revoke it so it is not left behind. NonCancellable so the revoke
            // still runs if the caller is being cancelled.
            withContext(NonCancellable) {
                // A revoke failure is swallowed so that the save error below is the one the caller
                // sees.
                runCatching { remote.unpair(pairing.deviceToken) }
            }
            throw e
        }
    }

    /** Allow or refuse device access through the relay. */
    fun setRelayDeviceAccess(on: Boolean) = relaySettings.setDeviceAccess(on)

    /**
     * Use the pairing or let it lie — without forgetting it.
     *
     * Disabling stops calls from arriving through the relay; unpairing is the
     * separate act of revoking the pairing.
     */
    fun setRelayEnabled(on: Boolean) {
        // When disabling, stop the network and the relay before saving the flag.
        if (!on) {
            relayNetwork.stop()
            relay.stop()
        }
        // Enabling calls apply only after the flag is saved, so a throwing save starts nothing.
        // Disabling has already stopped the relay, so apply runs in finally to bring the service
        // down regardless.
        try {
            relaySettings.setEnabled(on)
        } finally {
            // Re-derive the service state even if saving threw.
            if (!on) apply()
        }
        if (on) apply()
    }

    /**
     * Revoke this phone's pairing on the gateway, then forget it locally.
     *
     * **Throws** when the gateway cannot be told; the local pairing is kept then.
     */
    suspend fun unpairRelay() {
        // Stop it first so the relay does not keep dialling with a token being revoked.
        setRelayEnabled(false)
        val pairing = relaySettings.pairing()
        if (pairing != null) {
            val remote = RelayGateway(RelayGateway.parse(pairing.gateway), RelayGateway.http())
            remote.unpair(pairing.deviceToken)
        }
        // This is reached only if the gateway revoke did not throw, or if there was no pairing.
        // Either way the relay is already disabled.
        relaySettings.clear()
    }

    /**
     * The mode is derived from this device's switch and the USB switch together.
     */
    fun listen(): McpModes.Listen = McpModes.listen(settings.enabled.value, usb.enabled.value)

    /** This device's switch. Switching it on is what puts the service up. */
    fun setEnabled(on: Boolean) {
        settings.setEnabled(on)
        apply()
    }

    /**
     * The phone's own USB connection. Changing it changes what listens and what
     * is advertised, so the server follows ([sync]).
     */
    fun setUsbEnabled(on: Boolean) {
        if (on) usb.enable() else usb.disable()
        apply()
    }

    /**
     * Reconcile the service with the settings — up while anything is active,
     * down otherwise.
     */
    private fun apply() {
        // This only starts or stops the service; binding the listener and starting the relay
        // happen in sync.
        if (active) {
            ensureRunning()
        } else {
            context.stopService(Intent(context, McpService::class.java))
            _state.value = McpServerState.Off
        }
    }

    /**
     * Ask Android to launch the service; a failure to start is logged and shown
     * as [McpServerState.Failed] instead of being thrown.
     */
    fun ensureRunning() {
        // This keeps a stray call from putting up a foreground service that nothing needs.
        if (!active) return
        runCatching { context.startForegroundService(Intent(context, McpService::class.java)) }
            .onFailure { e ->
                Log.w(TAG, "could not start computer access service", e)
                // Some exceptions carry no message; the class name is used instead, and an empty
                // string for anonymous classes.
                _state.value = McpServerState.Failed(e.message ?: e::class.simpleName.orEmpty())
            }
    }

    /**
     * Bind, rebind, or release whatever [listen] calls for, publish or retract the
     * USB connection info, and start or stop the relay. Idempotent.
     *
     * A listener bound for a different mode than the current one is torn down and
     * re-bound; the same mode is left alone.
     *
     * Returns whether the computer-access service should stay up: true when the
     * listener is up or the relay is still enabled.
     *
     * Synchronized because it reads and writes [host].
     */
    @Synchronized
    internal fun sync(): Boolean {
        val desired = listen()

        // Stop a listener bound for a different mode before anything else.
        if (host != null && hostListen != desired) stopListener()

        // Set before any start attempt so that a failed startServer can overwrite it with Failed.
        if (desired == McpModes.Listen.Off) _state.value = McpServerState.Off

        // After the check above, a non-null host is already bound for this mode, so startServer
        // runs only when there is no listener. A failed start leaves host null, so the next sync
        // tries again.
        val loopbackOk = desired != McpModes.Listen.Off && (host != null || startServer(desired))

        // Publish the port only from a listener that is actually up.
        if (loopbackOk && usb.enabled.value) {
            // loopbackOk being true means host is set, either from before or by startServer, so
            // checkNotNull does not fire here.
            runCatching { usb.publish(checkNotNull(host).boundPort) }
                .onFailure { Log.w(TAG, "cannot write USB connection info", it) }
        } else {
            // Retract the address so a computer does not aim at a port no longer offered.
            usb.unpublish()
        }

        // An enabled relay without a stored pairing is switched off.
        val relayEnabled = relaySettings.config.value.enabled
        if (relayEnabled) {
            val pairing = relaySettings.pairing()
            if (pairing != null) {
                relayNetwork.start()
                relay.start(pairing)
            } else {
                relayNetwork.stop()
                relay.stop()
                // This is persisted, so the next sync does not try to start the relay again
                // either.
                relaySettings.setEnabled(false)
            }
        } else {
            relayNetwork.stop()
            relay.stop()
        }

        // relayEnabled is the value read before the branch above, which may have just switched the
        // relay off for lack of a pairing. Re-reading the setting means such a relay does not keep
        // the service up.
        return loopbackOk ||
            (relayEnabled && relaySettings.config.value.enabled)
    }

    private fun startServer(desired: McpModes.Listen): Boolean {
        val h = RemoteHost(
            tasks = tasks,
            token = { if (settings.enabled.value) settings.token() else null },
            port = settings.port,
            allowAllInterfaces = desired == McpModes.Listen.PrivateNetworks,
            serverVersion = "1.5.229",
            onError = { Log.w(TAG, "computer access server error", it) },
            loopbackToken = usb::token,
            device = device.access,
            endpoints = endpoints,
        )
        return try {
            h.start()
            // host and hostListen are assigned only after start() returns. A throwing start leaves
            // no half-registered listener behind.
            host = h
            hostListen = desired
            _state.value = McpServerState.Listening(h.boundPort)
            true
        } catch (e: Exception) {
            Log.w(TAG, "could not listen on port ${settings.port}", e)
            _state.value = McpServerState.Failed(e.message ?: e::class.simpleName.orEmpty())
            false
        }
    }

    /** Stops the relay and the local listener. */
    @Synchronized
    internal fun stopServer() {
        // The relay is stopped here as well, so stopping the service leaves neither path running.
        relayNetwork.stop()
        relay.stop()
        stopListener()
    }

    private fun stopListener() {
        host?.stop()
        host = null
        hostListen = McpModes.Listen.Off
        // Only a Listening state is cleared. A Failed state stays visible after the listener is
        // dropped.
        if (_state.value is McpServerState.Listening) _state.value = McpServerState.Off
    }

    /**
     * Write the connection helper script a computer runs over adb. Does nothing
     * when there is no external files directory or the script is unchanged.
     */
    fun writeUsbScript() {
        val dir = context.getExternalFilesDir(null) ?: return
        val target = File(dir, "connect-computer.sh")
        val script = shortPath(target.absolutePath)
        val body = McpUsb.script(
            script = script,
            configFile = File(dir, "usb-start.sh").absolutePath,
            mcpConfig = File(dir, "mcp-usb.json").absolutePath,
            component = "${context.packageName}/${McpService::class.java.name}",
            actionOn = "com.pelberio.mika.mcp.USB_ON",
            actionOff = "com.pelberio.mika.mcp.USB_OFF",
            port = settings.port,
        )
        // Skip an unchanged file, comparing against what is on disk.
        val current = runCatching { target.readText() }.getOrNull()
        // A missing or unreadable file gives null, which never equals body, so the script is
        // written.
        if (current == body) return

        // Write beside the target, then rename over it, so the script is never
        // seen half-written.
        val tmp = File(dir, "${target.name}.tmp")
        tmp.writeText(body)
        // The rename is refused on filesystems that will not replace an existing target. A second
        // refusal throws IllegalStateException and leaves the .tmp file in place.
        if (!tmp.renameTo(target)) {
            // Rename refused: remove the old file and try once more.
            target.delete()
            check(tmp.renameTo(target)) { "rename failed" }
        }
    }

    /** The adb command that runs the connection helper script. */
    fun usbCommand(): String {
        val target = context.getExternalFilesDir(null)
            ?.let { File(it, "connect-computer.sh").absolutePath }
            // Fallback when the external files directory is unavailable.
            ?: "/storage/emulated/0/Android/data/${context.packageName}/files/connect-computer.sh"
        // The fallback path is used only when getExternalFilesDir returns null.
        return "adb shell sh " + shortPath(target)
    }

    /** The access token, made first when there is none yet. */
    fun ensureToken(): String = settings.token()

    /** Replace the access token and return the new one. */
    fun regenerateToken(): String = settings.regenerate()

    companion object {
        private const val TAG = "MikaMcp"

        // The path part of HelperHandoff's USB command, without the adb prefix.
        private fun shortPath(target: String) =
            HelperHandoff.usbCommand(target).removePrefix("adb shell sh ")

        /**
         * The device's private, non-loopback, non-link-local IPv4 addresses on up
         * interfaces; empty when they cannot be read.
         */
        fun addresses(): List<String> = runCatching {
            // getNetworkInterfaces may return null. An interface whose isUp or isLoopback check
            // throws is dropped instead of failing the whole list.
            NetworkInterface.getNetworkInterfaces()?.let { Collections.list(it) }.orEmpty()
                .filter { runCatching { it.isUp && !it.isLoopback }.getOrDefault(false) }
                .flatMap { Collections.list(it.inetAddresses) }
                .filterIsInstance<Inet4Address>()
                .filterNot { it.isLoopbackAddress || it.isLinkLocalAddress }
                .filter { RemoteAccess.privateAddress(it) }
                .mapNotNull { it.hostAddress }
                .distinct()
        }.getOrDefault(emptyList())

        /** What the screen shows of [token]: the first 12 hex digits of its SHA-256, never the token itself. */
        fun fingerprint(token: String): String =
            java.security.MessageDigest.getInstance("SHA-256").digest(token.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }.take(12)

        /** The HTTP endpoint the phone hands to a computer's client. */
        fun url(address: String, port: Int): String = "http://$address:$port/mcp"

        /**
         * The client-side MCP configuration block: an `http` server entry under
         * `mcpServers` with the URL and a bearer `Authorization` header.
         */
        fun clientConfig(url: String, token: String): String = """
            {
              "mcpServers": {
                "mika": {
                  "type": "http",
                  "url": "$url",
                  "headers": { "Authorization": "Bearer $token" }
                }
              }
            }
        """.trimIndent()
    }
}
