package com.pelberio.mika.core.mcp

import com.pelberio.mika.core.device.DeviceAccess
import com.pelberio.mika.core.remote.RemoteCancellation
import com.pelberio.mika.core.remote.RemoteStatus
import com.pelberio.mika.core.remote.RemoteSteerReceipt
import com.pelberio.mika.core.remote.RemoteTask
import com.pelberio.mika.core.remote.RemoteTaskError
import com.pelberio.mika.core.remote.RemoteTaskService
import com.pelberio.mika.core.remote.RemoteTasks
import com.pelberio.mika.core.remote.RemoteWait
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * The task tools over MCP.
 *
 * A thin adapter over [RemoteTaskService]: it maps MCP tool calls to the service and
 * service errors to readable tool errors. Status words come from [RemoteStatus].
 *
 * When a [DeviceAccess] is given, the device tools are appended to the task tools and
 * calls to them are handed to [McpDeviceTools].
 */
class McpTaskTools(private val service: RemoteTaskService, device: DeviceAccess? = null) {

    /**
     * Builds its own RemoteTaskService from tasks, polling every pollMs milliseconds (250 by
     * default).
     */
    constructor(tasks: RemoteTasks, pollMs: Long = 250L, device: DeviceAccess? = null) :
        this(RemoteTaskService(tasks, pollMs), device)

    /** One tool on the surface, as tools/list sends it. */
    data class Tool(
        val name: String,
        val description: String,
        /** The tool's input JSON schema. */
        val schema: JsonObject,
        /** readOnlyHint for clients. */
        val readOnly: Boolean,
    )

    /**
     * Null when no DeviceAccess is given, which adds no device tools.
     */
    private val deviceTools: McpDeviceTools? = device?.let { McpDeviceTools(it) }

    /**
     * Device tools come after the task tools, so tools/list shows the task tools first and has()
     * sees both.
     */
    val tools: List<Tool> = listOf(
        Tool(
            RUN,
            "Hand Nova a task to do on the Android phone. Nova runs its own agent on " +
                "the phone (apps, web, files) and records the task in a conversation the user " +
                "can see in the app. Returns a task_id right away; follow it with " +
                "$WAIT. Payments and confirmations are never approved over MCP.",
            schema(required = listOf("goal")) {
                putJsonObject("goal") {
                    put("type", "string")
                    put("description", "What to get done, in plain words, as you would tell a person.")
                }
                putJsonObject("request_id") {
                    put("type", "string")
                    put("format", "uuid")
                    // The same UUID doubles as the task_id, so a client that lost the reply can
                    // still poll status.
                    put("description", "Choose a lowercase UUID before submitting. It is also the task_id for status after a lost reply. Reuse only for the same request.")
                }
                putJsonObject("conversation") {
                    put("type", "string")
                    put(
                        "description",
                        "Optional: continue a conversation returned by an earlier task so " +
                            "Nova keeps its context.",
                    )
                }
            },
            readOnly = false,
        ),
        Tool(
            STATUS,
            "Current state of a task: status, latest progress note, the question it is waiting " +
                "on, or the final answer.",
            schema(required = listOf("task_id")) { taskIdProp() },
            readOnly = true,
        ),
        Tool(
            WAIT,
            "Wait until the task's status changes or it finishes, up to timeout_s " +
                "seconds (default $DEFAULT_WAIT_S, at most $MAX_WAIT_S), then return its state. " +
                "Call again to keep waiting.",
            schema(required = listOf("task_id")) {
                taskIdProp()
                putJsonObject("timeout_s") {
                    put("type", "integer")
                    // The bounds 1 and MAX_WAIT_S are only advertised in the schema. This class
                    // does not apply them.
                    put("minimum", 1)
                    put("maximum", MAX_WAIT_S)
                    put("description", "Longest wait in seconds.")
                }
            },
            readOnly = true,
        ),
        Tool(
            ANSWER,
            "Answer the question Nova asked in this task (status " +
                "waiting_for_answer). Cannot approve payments, confirmations or steps handed to the " +
                "user; those stay on the phone.",
            schema(required = listOf("task_id", "text")) {
                taskIdProp()
                putJsonObject("text") {
                    put("type", "string")
                    put("description", "The answer.")
                }
            },
            readOnly = false,
        ),
        Tool(
            STEER,
            "Add instructions to a running remote task, keeping its task_id and context. " +
                "Accepted means queued, not executed; check steers in $STATUS for the message_id. " +
                "Does not answer questions, approve payments, resume paused tasks, or start a new " +
                "task.",
            schema(required = listOf("task_id", "text")) {
                taskIdProp()
                putJsonObject("text") {
                    put("type", "string")
                    // The steer text is bounded by MAX_GOAL, the same limit as a goal.
                    put("minLength", 1)
                    put("maxLength", MAX_GOAL)
                }
            },
            readOnly = false,
        ),
        Tool(
            CANCEL,
            "Stop a remote task.",
            schema(required = listOf("task_id")) { taskIdProp() },
            readOnly = false,
        ),
        Tool(
            LIST,
            "Recent remote tasks, newest first.",
            schema(required = emptyList()) {
                putJsonObject("limit") {
                    put("type", "integer")
                    put("minimum", 1)
                    put("maximum", MAX_LIST)
                    put("description", "How many (default $DEFAULT_LIST).")
                }
            },
            readOnly = true,
        ),
    ) + deviceTools?.tools.orEmpty()

    /** tools/list: each tool's schema plus MCP annotations for clients. */
    fun definitions(): JsonArray = buildJsonArray {
        // Entries follow the order of tools.
        for (t in tools) add(buildJsonObject {
            put("name", t.name)
            put("description", t.description)
            put("inputSchema", t.schema)
            putJsonObject("annotations") {
                put("readOnlyHint", t.readOnly)
                // destructiveHint is only sent for writing tools, and is true for all of them
                // except ANSWER. Device tools pass through here too, so each gets true unless it
                // is read-only.
                if (!t.readOnly) put("destructiveHint", t.name != ANSWER)
                // openWorldHint is true only for RUN and STEER. Every other tool, device tools
                // included, gets false.
                put("openWorldHint", t.name == RUN || t.name == STEER)
            }
        })
    }

    fun has(name: String): Boolean = tools.any { it.name == name }

    /**
     * Runs tool [name] with [args]; returns the tool result object.
     *
     * @throws ToolError a bad argument, an unknown tool, or a service error worded for the MCP client.
     */
    suspend fun call(name: String, args: JsonObject): JsonObject {
        try {
        return when (name) {
            RUN -> {
                // A present request_id key always passes a non-null value: explicit JSON null
                // becomes "" rather than null. Only an absent key passes null, so the service can
                // tell "no id given" from "given as null".
                val requestId = if (args.containsKey("request_id")) string(args, "request_id") ?: "" else null
                describe(
                    service.start(
                        string(args, "goal") ?: "",
                        optString(args, "conversation"),
                        requestId,
                    ),
                )
            }

            LIST -> buildJsonObject {
                putJsonArray("tasks") {
                    // A missing or null limit falls back to DEFAULT_LIST. Any other integer
                    // reaches service.list as parsed.
                    for (t in service.list(limit = optInt(args, "limit") ?: DEFAULT_LIST)) add(buildJsonObject {
                        put("task_id", t.id)
                        // Uses the same status word as describe, so list and status agree.
                        put("status", RemoteStatus.of(t.state))
                        put("goal", t.goal)
                        put("conversation", t.conversation)
                        put("started_at_ms", t.createdAtMs)
                    })
                }
            }

            STATUS -> describe(service.get(taskId(args)))

            WAIT -> {
                // A missing or null timeout_s falls back to DEFAULT_WAIT_S. Any other integer
                // reaches service.wait as parsed.
                val r = service.wait(taskId(args), optInt(args, "timeout_s") ?: DEFAULT_WAIT_S)
                buildJsonObject {
                    // The describe fields are copied first, so the later "changed" wins over any
                    // key of the same name.
                    for ((k, v) in describe(r.task)) put(k, v)
                    put("changed", r.changed)
                }
            }

            CANCEL -> {
                val r = service.cancel(taskId(args))
                buildJsonObject {
                    put("task_id", r.taskId)
                    put("cancelled", r.accepted)
                    // status is omitted when the service returns none.
                    r.status?.let { put("status", it) }
                }
            }

            ANSWER -> buildJsonObject {
                put("task_id", service.answer(taskId(args), string(args, "text") ?: ""))
                // accepted is always true here, because a refusal surfaces as a RemoteTaskError
                // and becomes a ToolError.
                put("accepted", true)
            }

            STEER -> {
                val r = service.steer(taskId(args), string(args, "text") ?: "")
                buildJsonObject {
                    put("task_id", r.taskId)
                    put("message_id", r.messageId)
                    // As with ANSWER, reaching this point means the steer was taken, so accepted
                    // is fixed at true.
                    put("accepted", true)
                }
            }

            else -> {
                // Anything else must be one of the device tools, if there are any.
                val device = deviceTools
                // Without device access, every name outside the task tools is unknown.
                if (device == null || !device.tools.any { it.name == name }) {
                    throw ToolError("Unknown tool: $name")
                }
                device.call(name, args)
            }
        }
        } catch (e: RemoteTaskError) {
            throw ToolError(
                when (e) {
                    is RemoteTaskError.NoSuchTask -> "No MCP task with id ${e.id}"
                    is RemoteTaskError.BadConversation ->
                        "conversation must be one returned by an earlier MCP task (looks " +
                            "like mcp-<uuid>)"
                    is RemoteTaskError.NeedsPhone ->
                        "This step needs the user on the phone and cannot be answered over MCP. Nova has shown " +
                            "its usual notification there; keep waiting with $WAIT or cancel the task."
                    is RemoteTaskError.QuestionClosed -> "The question is no longer open; check $STATUS."
                    is RemoteTaskError.General -> e.message.orEmpty()
                },
            )
        }
    }

    /**
     * A missing or null task_id reaches the service as "", not as an argument error.
     */
    private fun taskId(args: JsonObject): String = string(args, "task_id").orEmpty()

    /** A status description plus MCP-only guidance for the waiting states. */
    private fun describe(task: RemoteTask): JsonObject = buildJsonObject {
        for ((k, v) in RemoteStatus.describe(task)) put(k, v)
        // Only these two status words get a note. It is put after the RemoteStatus fields, so it
        // replaces any "note" they already held.
        when (RemoteStatus.of(task.state)) {
            "waiting_on_phone" ->
                put(
                    "note",
                    "This step needs the user on the phone and cannot be answered over MCP. Nova has shown " +
                        "its usual notification there; keep waiting with $WAIT or cancel the task.",
                )

            "waiting_for_answer" ->
                put(
                    "note",
                    "Nova is asking a question. Reply with $ANSWER; the user can " +
                        "also answer on the phone.",
                )
        }
    }

    /** A string argument: absent and `null` read as unset; any other non-string is a tool error. */
    private fun string(args: JsonObject, key: String): String? {
        val v = args[key]
        if (v == null || v is JsonNull) return null
        val s = v as? JsonPrimitive
        // A number, boolean, array or object for a string field is an error, for example {"goal":
        // 5}.
        if (s == null || !s.isString) throw ToolError("$key must be a string")
        return s.content
    }

    /** An optional string argument: absent and `null` both read as unset. */
    private fun optString(args: JsonObject, key: String): String? {
        val v = args[key]
        if (v == null || v is JsonNull) return null
        val s = v as? JsonPrimitive
        if (s == null || !s.isString) throw ToolError("$key must be a string")
        return s.content
    }

    /** An optional integer argument: absent and `null` read as unset; fractions don't count. */
    private fun optInt(args: JsonObject, key: String): Int? {
        val v = args[key]
        if (v == null || v is JsonNull) return null
        val p = v as? JsonPrimitive
        // Numeric strings are refused, so "30" is an error even though it would parse.
        if (p == null || p.isString) throw ToolError("$key must be an integer")
        p.intOrNull?.let { return it }
        // Accepts whole numbers sent in float form, so 30.0 reads as 30, while 2.5 is an error.
        // The ±1e9 bound keeps toInt from clamping: 1e10 is rejected instead of silently becoming
        // Int.MAX_VALUE.
        val whole = p.contentOrNull?.toDoubleOrNull()?.takeIf {
            it % 1.0 == 0.0 && it in -1_000_000_000.0..1_000_000_000.0
        }?.toInt()
        return whole ?: throw ToolError("$key must be an integer")
    }

    /** A bad argument or a refused action, worded for the client. */
    class ToolError(message: String) : Exception(message)

    companion object {
        /** Hands a task to the phone as a remote task; returns its task_id. */
        const val RUN = "mika_run_task"

        /** Current state of a task. */
        const val STATUS = "mika_task_status"

        /** Waits on a status change, bounded by a timeout; returns the state then. */
        const val WAIT = "mika_wait_task"

        /** Answers the question asked in a task. */
        const val ANSWER = "mika_answer"

        /** Adds instructions to a running remote task. */
        const val STEER = "mika_steer_task"

        /** Stops a task. */
        const val CANCEL = "mika_cancel_task"

        /** Recent tasks, newest first. */
        const val LIST = "mika_list_tasks"

        /** The longest wait advertised for [WAIT]. */
        const val MAX_WAIT_S = 50

        /** The [WAIT] default, when the client passes no timeout_s. */
        const val DEFAULT_WAIT_S = 30

        /** The [LIST] cap and default row counts. */
        const val MAX_LIST = 50
        const val DEFAULT_LIST = 10

        /** Input length bounds. */
        const val MAX_GOAL = 4000
        const val MAX_ANSWER = 2000

        /** Fresh conversation id for a caller. */
        fun newConversation(): String = RemoteTaskService.newConversation()

        /** Whether [id] is a well-formed conversation id. */
        fun isConversation(id: String): Boolean = RemoteTaskService.isConversation(id)

        private const val ON_PHONE_NOTE =
            "This step needs the user on the phone and cannot be answered over MCP. Mika has shown " +
                "its usual notification there; keep waiting with $WAIT or cancel the task."

        private fun schema(required: List<String>, props: JsonObjectBuilder.() -> Unit): JsonObject =
            buildJsonObject {
                put("type", "object")
                putJsonObject("properties", props)
                putJsonArray("required") { for (r in required) add(r) }
                // This tells clients that extra keys are not allowed. call() itself only reads the
                // keys it needs and ignores the rest.
                put("additionalProperties", false)
            }

        /** The required task_id argument's schema fragment, shared by the task tools. */
        private fun JsonObjectBuilder.taskIdProp() = putJsonObject("task_id") {
            put("type", "string")
            put("description", "The task_id returned by $RUN.")
        }
    }
}
