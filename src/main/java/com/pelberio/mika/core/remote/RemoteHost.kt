package com.pelberio.mika.core.remote

import com.pelberio.mika.core.device.DeviceAccess
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.flow.StateFlow

/**
 * The phone-side MCP endpoint, owning the socket and wiring the pieces
 * ([RemoteAccess] auth, [RemoteEndpoints] dispatch, [MiniHttpServer] framing)
 * into a start/stop host lifecycle.
 *
 * Everything [RemoteEndpoints] needs is injected: the [tasks] port, [device]
 * access (may be null), the [serverVersion], and the [allowAllInterfaces]
 * network choice.
 */
class RemoteHost(
    tasks: RemoteTasks,
    private val token: () -> String?,
    private val port: Int,
    private val allowAllInterfaces: Boolean,
    serverVersion: String,
    private val clock: () -> Long = ::defaultClock,
    private val onError: (Throwable) -> Unit = {},
    loopbackToken: () -> String? = { null },
    device: DeviceAccess? = null,
    private val endpoints: RemoteEndpoints = RemoteEndpoints(
        tasks = tasks,
        serverVersion = serverVersion,
        clock = clock,
        device = device,
    ),
) {
    /** Remote activity state as tracked by [endpoints]. */
    val activity: StateFlow<RemoteActivity> get() = endpoints.activity

    private var server: MiniHttpServer? = null

    private val access: RemoteAccess = RemoteAccess(
        token = token,
        clock = clock,
        loopbackToken = loopbackToken,
    )

    /** The bound port (useful when started with port 0), or -1 if stopped. */
    val boundPort: Int get() = server?.port ?: -1

    // The endpoint dispatch runs inside [RemoteAccess.handle], which receives the request first
    // and decides whether and with what request [endpoints] is called.
    fun handle(req: HttpRequest): HttpResponse =
        access.handle(req) { endpoints.handle(it) }

    /** Bind and start. Loopback by default; all interfaces only when
     *  [allowAllInterfaces] is on. Only peers where both the local and the
     *  remote address are private are accepted. */
    fun start() {
        // Call [stop] before starting again: this overwrites [server] and never stops a server
        // already held there.
        val srv = MiniHttpServer(
            bindAddress = bindAddress(allowAllInterfaces, port),
            handler = ::handle,
            peerCheck = { local, remote ->
                RemoteAccess.privateAddress(local) && RemoteAccess.privateAddress(remote)
            },
            onError = onError,
        )
        srv.start()
        // Assigned only after [MiniHttpServer.start] returns, so a start that throws leaves
        // [server] and [boundPort] unchanged.
        server = srv
    }

    /** Stop the server. Running tasks are not cancelled. */
    fun stop() {
        server?.stop()
        // Cleared so [boundPort] reports -1; a repeated stop does nothing.
        server = null
    }

    // RECENT_MS is 10 × 60 × 1000 = 600,000 ms.
    companion object {
        /** "Recently used" = within the last 10 minutes. */
        const val RECENT_MS: Long = 10L * 60 * 1000

        /** The listen address for a port: loopback by default;
         *  [allowAllInterfaces] lifts the bind to all interfaces so LAN clients
         *  can reach it. */
        fun bindAddress(allowAllInterfaces: Boolean, port: Int): InetSocketAddress =
            if (allowAllInterfaces) InetSocketAddress(port)
            else InetSocketAddress(
                InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)),
                port,
            )
    }
}
