package com.pelberio.mika.core.cap.mcp

import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * An MCP server run as a process: one JSON-RPC message per line on its stdin and stdout. A reader
 * thread matches answers to requests by id, answers the server's pings, and keeps the last lines
 * the server wrote to stderr for the error when it dies.
 */
class StdioMcpEndpoint private constructor(
    key: String,
    private val process: McpStdioProcess,
    callTimeoutSec: Int?,
    clientName: String,
    clientVersion: String,
) : McpSession(key, clientName, clientVersion, callTimeoutSec) {
    private val pending = ConcurrentHashMap<Long, CompletableDeferred<JsonObject>>()
    private val writer = process.stdin.bufferedWriter(Charsets.UTF_8)
    private val stderrTail = ArrayDeque<String>()
    @Volatile private var dead: McpClientException? = null

    private fun startReaders() {
        Thread({
            try {
                BufferedReader(InputStreamReader(process.stdout, Charsets.UTF_8)).use { r ->
                    while (true) {
                        val line = r.readLine() ?: break
                        val msg = runCatching { Json.parseToJsonElement(line) as? JsonObject }.getOrNull() ?: continue
                        val id = msg["id"]
                        if (msg.containsKey("method")) {
                            // A request from the server: only ping is answered; others get an error.
                            if (id != null) write(if ((msg["method"] as? JsonPrimitive)?.content == "ping") {
                                buildJsonObject { put("jsonrpc", "2.0"); put("id", id); putJsonObject("result") {} }
                            } else {
                                buildJsonObject {
                                    put("jsonrpc", "2.0"); put("id", id)
                                    putJsonObject("error") { put("code", -32601); put("message", "Method not found") }
                                }
                            })
                            continue
                        }
                        (id as? JsonPrimitive)?.longOrNull?.let { pending.remove(it)?.complete(msg) }
                    }
                }
            } catch (_: Exception) {
            }
            val tail = synchronized(stderrTail) { stderrTail.joinToString("\n") }
            val e = McpClientException("the MCP server process ended" + if (tail.isEmpty()) "" else ": $tail")
            dead = e
            pending.values.forEach { it.completeExceptionally(e) }
            pending.clear()
        }, "mcp-stdio-$serverId").apply { isDaemon = true; start() }
        Thread({
            runCatching {
                BufferedReader(InputStreamReader(process.stderr, Charsets.UTF_8)).forEachLine { line ->
                    synchronized(stderrTail) {
                        stderrTail.addLast(line.take(500))
                        while (stderrTail.size > 5) stderrTail.removeFirst()
                    }
                }
            }
        }, "mcp-stderr-$serverId").apply { isDaemon = true; start() }
    }

    @Synchronized private fun write(message: JsonObject) {
        dead?.let { throw it }
        writer.write(message.toString())
        writer.write("\n")
        writer.flush()
    }

    override suspend fun exchange(request: JsonObject): JsonObject {
        val id = (request["id"] as JsonPrimitive).longOrNull!!
        val answer = CompletableDeferred<JsonObject>()
        pending[id] = answer
        try {
            withContext(Dispatchers.IO) { write(request) }
            return answer.await()
        } finally {
            pending.remove(id)
        }
    }

    override suspend fun notify(message: JsonObject) = withContext(Dispatchers.IO) { write(message) }

    override fun close() {
        runCatching { writer.close() }
        runCatching { process.close() }
    }

    companion object {
        /** Launches [argv] through [launcher] and opens the session; [workspace] names the sandbox session it runs in. */
        suspend fun connect(
            key: String,
            argv: List<String>,
            launcher: McpStdioLauncher,
            workspace: String,
            callTimeoutSec: Int? = null,
            clientName: String,
            clientVersion: String,
        ): Result<StdioMcpEndpoint> {
            require(argv.isNotEmpty()) { "empty command" }
            val process = try {
                launcher.launch(argv.first(), argv.drop(1))
            } catch (c: kotlinx.coroutines.CancellationException) {
                throw c
            } catch (x: Exception) {
                return Result.failure(McpClientException("could not start '${argv.first()}' in $workspace: ${x.message}", x))
            }
            return connected(StdioMcpEndpoint(key, process, callTimeoutSec, clientName, clientVersion)) { startReaders() }
        }
    }
}
