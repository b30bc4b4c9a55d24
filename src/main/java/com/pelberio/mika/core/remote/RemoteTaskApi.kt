/*
 * Serves a versioned JSON HTTP API over a task service. handle checks the Accept header, then
 * route dispatches on path and method, parses the query and JSON body, calls RemoteTaskService and
 * renders tasks through RemoteStatus.describe. Every protocol failure is thrown as the private
 * ApiError, and service failures arrive as RemoteTaskError; handle turns both into one error
 * envelope. Device reads and task waits run inside runBlocking, so the calling thread is held
 * until they finish, and device state is offered only when a DeviceAccess is supplied.
 */
package com.pelberio.mika.core.remote

import com.pelberio.mika.core.device.DeviceAccess
import com.pelberio.mika.core.device.toJson

import java.net.URLDecoder

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** Implements the v1 remote task API paths. */
class RemoteTaskApi(
    private val service: RemoteTaskService,
    private val serverVersion: String,
    private val device: DeviceAccess? = null,
) {
    fun handle(req: HttpRequest): HttpResponse = try {
        req.header("accept")?.lowercase()?.let { accepted ->
            if (!accepted.contains("application/json") && !accepted.contains("*/*") && !accepted.contains("application/*")) {
                throw ApiError(406, "not_acceptable", "Accept must include application/json")
            }
        }
        route(req)
    } catch (e: ApiError) {
        error(e.status, e.code, e.message.orEmpty(), e.headers)
    } catch (e: RemoteTaskError) {
        // Service error codes become HTTP statuses, and the enum name lowercased becomes the body
        // code, e.g. NOT_FOUND gives 404 with "not_found".
        val status = when (e.code) {
            RemoteTaskError.Code.INVALID_ARGUMENT -> 400
            RemoteTaskError.Code.NOT_FOUND -> 404
            RemoteTaskError.Code.GONE -> 410
            RemoteTaskError.Code.CONFLICT -> 409
            RemoteTaskError.Code.UNAVAILABLE -> 503
        }
        error(status, e.code.name.lowercase(), e.message.orEmpty())
    }

    private fun route(req: HttpRequest): HttpResponse {
        val q = query(req)
        // The query is parsed before any path match, so a malformed or duplicated query on any
        // path fails with 400 even when the path itself would 404.
        if (req.path != "$ROOT/tasks" && q.isNotEmpty()) invalid("This endpoint accepts no query parameters")
        if (req.path == ROOT) {
            method(req, "GET")
            return ok(buildJsonObject {
                put("api_version", 1); put("server_version", serverVersion)
                // device_state is advertised only when a DeviceAccess exists, matching the 503
                // that the device endpoint returns otherwise.
                putJsonArray("capabilities") { add("tasks"); add("task_steer"); add("task_recovery"); if (device != null) add("device_state") }
                putJsonObject("limits") { put("max_wait_s", 50); put("max_goal", 4000); put("max_answer", 2000); put("max_steer", 4000) }
            })
        }
        if (req.path == "$ROOT/device") {
            method(req, "GET")
            val reader = device ?: throw ApiError(503, "device_unavailable", "Device state is unavailable")
            return ok(runBlocking { reader.state().toJson() })
        }
        if (req.path == "$ROOT/tasks") return when (req.method) {
            "GET" -> {
                if (q.keys.any { it != "limit" }) invalid("Only limit is supported")
                // An absent limit defaults to 10. A present but non-numeric limit such as "abc"
                // fails with 400 instead of falling back.
                val limit = q["limit"]?.toIntOrNull() ?: if (q.containsKey("limit")) invalid("limit must be an integer") else 10
                ok(buildJsonObject { putJsonArray("tasks") { service.list(limit).forEach { add(RemoteStatus.describe(it)) } } })
            }
            "POST" -> {
                if (q.isNotEmpty()) invalid("Task submission accepts no query parameters")
                val b = body(req, setOf("goal", "conversation", "request_id"))
                // A request_id sent as JSON null is still present, so it becomes an empty string,
                // while an omitted key passes null to the service.
                val id = if (b.containsKey("request_id")) string(b, "request_id").orEmpty() else null
                val task = service.start(string(b, "goal").orEmpty(), string(b, "conversation"), id)
                ok(RemoteStatus.describe(task), 201)
            }
            else -> wrongMethod("GET, POST")
        }
        val parts = req.path.removePrefix("$ROOT/tasks/").split('/')
        // For "/api/v1/tasks/abc/wait" the parts are ["abc","wait"]. A trailing slash yields an
        // empty second part, which reaches notFound below. The startsWith check covers paths where
        // removePrefix changed nothing.
        if (!req.path.startsWith("$ROOT/tasks/") || parts.size !in 1..2 || !ID.matches(parts[0])) notFound()
        val id = parts[0]
        if (parts.size == 1) { method(req, "GET"); return ok(RemoteStatus.describe(service.get(id))) }
        return when (parts[1]) {
            "wait" -> {
                method(req, "POST")
                val b = body(req, setOf("timeout_s"))
                // timeout_s defaults to 30 when absent or null.
                val r = runBlocking { service.wait(id, integer(b, "timeout_s") ?: 30) }
                // The task description is copied key by key so that "changed" sits beside the task
                // fields instead of nesting them.
                ok(buildJsonObject { RemoteStatus.describe(r.task).forEach { (k, v) -> put(k, v) }; put("changed", r.changed) })
            }
            "answer" -> {
                method(req, "POST")
                val b = body(req, setOf("text"))
                ok(buildJsonObject { put("task_id", service.answer(id, string(b, "text").orEmpty())); put("accepted", true) })
            }
            "steer" -> {
                method(req, "POST")
                val b = body(req, setOf("text"))
                val r = service.steer(id, string(b, "text").orEmpty())
                ok(buildJsonObject { put("task_id", r.taskId); put("message_id", r.messageId); put("accepted", true) }, 202)
            }
            "cancel" -> {
                method(req, "POST")
                // Cancel still requires a JSON Content-Type and an object body, but only an empty
                // object passes the field check.
                body(req, emptySet())
                val r = service.cancel(id)
                // 202 signals that a cancel was accepted; 200 reports that nothing was accepted,
                // with the current status when the service gives one.
                ok(buildJsonObject { put("task_id", r.taskId); put("accepted", r.accepted); r.status?.let { put("status", it) } }, if (r.accepted) 202 else 200)
            }
            else -> notFound()
        }
    }

    /**
     * Parameters after ';' in Content-Type, such as charset, are ignored. A body that is
     * unparseable or not an object gives 400, and so does any key outside the allowed set.
     */
    private fun body(req: HttpRequest, allowed: Set<String>): JsonObject {
        val type = req.header("content-type")?.substringBefore(';')?.trim()?.lowercase()
        if (type != "application/json") throw ApiError(415, "unsupported_media_type", "Content-Type must be application/json")
        return ((runCatching { Json.parseToJsonElement(req.body.decodeToString()) }.getOrNull() as? JsonObject)
            ?: invalid("Body must be a JSON object"))
            .also { if (it.keys.any { k -> k !in allowed }) invalid("Unsupported request fields") }
    }

    /**
     * Absent and JSON null both yield null. A number or boolean, such as 5 or true, is rejected
     * instead of coerced.
     */
    private fun string(body: JsonObject, key: String) = (body[key].takeUnless { it == null || it is JsonNull } as? JsonPrimitive)
        ?.takeIf { it.isString }?.content ?: if (body[key] == null || body[key] is JsonNull) null else invalid("$key must be a string")

    /**
     * A quoted number such as "30" is rejected, and so is a value like 1.5 or one past Int range,
     * because intOrNull returns null for it.
     */
    private fun integer(body: JsonObject, key: String) = (body[key].takeUnless { it == null || it is JsonNull } as? JsonPrimitive)
        ?.takeUnless { it.isString }?.intOrNull ?: if (body[key] == null || body[key] is JsonNull) null else invalid("$key must be an integer")

    /**
     * Every part must contain '='. "a=1&b" is malformed, but "b=" gives b an empty value. Decoding
     * turns '+' into a space, and bad percent escapes give 400.
     */
    private fun query(req: HttpRequest): Map<String, String> {
        if (req.query.isEmpty()) return emptyMap()
        val pairs = req.query.split('&').map { part ->
            val kv = part.split('=', limit = 2)
            if (kv.size != 2) invalid("Malformed query")
            val decoded = try {
                URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv[1], "UTF-8")
            } catch (e: IllegalArgumentException) {
                invalid("Malformed query")
            }
            decoded
        }
        // Repeated keys are rejected here because toMap would otherwise keep only the last value.
        if (pairs.map { it.first }.distinct().size != pairs.size) invalid("Duplicate query parameter")
        return pairs.toMap()
    }
    private fun method(req: HttpRequest, allow: String) { if (req.method != allow) wrongMethod(allow) }
    /**
     * The Allow header lists the permitted methods, such as "GET, POST" for the task collection.
     */
    private fun wrongMethod(allow: String): Nothing = throw ApiError(405, "method_not_allowed", "Method not allowed", mapOf("Allow" to allow))
    private fun notFound(): Nothing = throw ApiError(404, "not_found", "No such endpoint")
    private fun invalid(message: String): Nothing = throw ApiError(400, "invalid_argument", message)
    private fun ok(body: JsonObject, status: Int = 200) = HttpResponse.json(status, body.toString())
    private class ApiError(val status: Int, val code: String, message: String, val headers: Map<String, String> = emptyMap()) : Exception(message)
    companion object {
        const val ROOT = "/api/v1"
        private val ID = Regex("")
        // Shared by every error path, so all failures produce {"error":{"code","message"}} plus
        // any extra headers.
        fun error(status: Int, code: String, message: String, headers: Map<String, String> = emptyMap()) = HttpResponse.json(status, buildJsonObject { putJsonObject("error") { put("code", code); put("message", message) } }.toString(), headers)
    }
}
