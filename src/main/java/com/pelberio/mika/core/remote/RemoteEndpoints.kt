package com.pelberio.mika.core.remote

import com.pelberio.mika.core.device.DeviceAccess
import com.pelberio.mika.core.mcp.McpRpc
import com.pelberio.mika.core.mcp.McpTaskTools
import java.net.InetAddress
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The remote-backend surface of one engine: REST at `/api/v1` and MCP at
 * `/mcp`, both over the same [RemoteTaskService]. [activity] reports how
 * many clients were seen recently.
 */
class RemoteEndpoints(
    tasks: RemoteTasks,
    private val serverVersion: String,
    private val clock: () -> Long = System::currentTimeMillis,
    device: DeviceAccess? = null,
) {
    private val service = RemoteTaskService(tasks)

    private val clients = LinkedHashMap<String, Long>() // key -> last seen

    private val mutable = MutableStateFlow(RemoteActivity())
    val activity: StateFlow<RemoteActivity> = mutable.asStateFlow()

    /**
     * Both surfaces over one service, differing only in whether the device
     * tools are exposed; without a device they are the same surface.
     */
    private val withDevice = Surface(device)
    /**
     * Without a device, both modes share one Surface instance.
     */
    private val tasksOnly = if (device == null) withDevice else Surface(null)

    fun handle(req: HttpRequest, deviceAccess: Boolean = true): HttpResponse {
        val surface = if (deviceAccess) withDevice else tasksOnly
        // MCP requests are not counted here. The RPC layer reports its clients through the
        // callback on Surface.
        if (req.path == "/mcp") return surface.rpc.handle(req)
        if (req.path != "/api/v1" && !req.path.startsWith("/api/v1/")) {
            return RemoteTaskApi.error(404, "not_found", "No such endpoint")
        }
        // Names are capped at 64 characters to bound the key length.
        seen(req.remote, req.header("x-mika-client")?.take(64))
        return surface.api.handle(req)
    }

    private fun seen(remote: InetAddress, name: String?) {
        val now = clock()
        synchronized(this) {
            val who = remote.hostAddress ?: "?"
            // A named client is keyed by address and name; an unnamed request
            // is credited to the latest client seen from the same address.
            val key = if (name != null) "$who|$name"
            else clients.keys.lastOrNull { it.startsWith("$who|") } ?: "$who|"
            // Removing before reinserting moves the key to the end of insertion order, which
            // lastOrNull relies on to find the latest client.
            clients.remove(key)
            clients[key] = now
            // Entries older than ten minutes (600,000 ms) are pruned only when a request arrives,
            // so the count can lag until the next one.
            clients.entries.removeAll { now - it.value > 10 * 60_000L }
            mutable.value = RemoteActivity(clients.size, now)
        }
    }

    /** One bound set of surfaces for a given access mode. */
    private inner class Surface(device: DeviceAccess?) {
        val api = RemoteTaskApi(service, serverVersion, device)
        val rpc = McpRpc(McpTaskTools(service, device), serverVersion) { remote, version ->
            seen(remote, version)
        }
    }
}
