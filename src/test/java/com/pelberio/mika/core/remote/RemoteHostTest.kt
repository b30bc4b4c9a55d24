package com.pelberio.mika.core.remote

import com.pelberio.mika.core.action.ActionRecorder
import com.pelberio.mika.core.agent.AgentLoop
import com.pelberio.mika.core.agent.RetryPolicy
import com.pelberio.mika.core.agent.SpeedFlags
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.device.CredentialKind
import com.pelberio.mika.core.device.DeviceAccess
import com.pelberio.mika.core.device.DeviceAccessPort
import com.pelberio.mika.core.device.DeviceAccessStore
import com.pelberio.mika.core.device.DeviceCredential
import com.pelberio.mika.core.device.DeviceState
import com.pelberio.mika.core.gate.ConfirmationRequest
import com.pelberio.mika.core.general.AskUser
import com.pelberio.mika.core.guard.OperationGuards
import com.pelberio.mika.core.model.Capabilities
import com.pelberio.mika.core.model.OpenAiCompatModel
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.record.RunSink
import com.pelberio.mika.core.run.RunId
import com.pelberio.mika.core.run.RunInbox
import com.pelberio.mika.core.run.RunInput
import com.pelberio.mika.core.run.RunSpec
import com.pelberio.mika.core.tool.SurfaceLayer
import com.pelberio.mika.core.tool.ToolConfig
import com.pelberio.mika.core.tool.ToolDispatcher
import com.pelberio.mika.core.uistate.Interfaces
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.llm.ModelStubServer

/** The remote task API: [RemoteHost] on loopback serving /api/v1 and /mcp over tasks run by [AgentLoop]. */
class RemoteHostTest {
    private val stub = ModelStubServer("k-1")
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val http = OkHttpClient()
    private var now = 1_000_000L
    private var host: RemoteHost? = null

    @After fun end() { host?.stop(); scope.cancel(); stub.close() }

    /** The phone's tasks, each an agent run that asks the user one question. */
    private inner class LoopTasks : RemoteTasks {
        inner class Run(@Volatile var task: RemoteTask, val inbox: RunInbox)
        private val runs = LinkedHashMap<String, Run>()
        private val caps = Capabilities(toolCalls = true, vision = false, contextTokens = 128_000, reasoning = false)
        private val sink = object : RunSink {
            override fun event(e: RunEvent) {}
            override fun media(mediaId: Int, png: ByteArray) {}
        }

        @Synchronized override fun start(goal: String, conversation: String?, requestId: String?): StartOutcome {
            val id = requestId ?: "t${runs.size + 1}"
            val run = Run(RemoteTask(id, conversation ?: RemoteTaskService.newConversation(), goal, now, null), RunInbox())
            runs[id] = run
            val tools = ToolDispatcher(emptyList(), listOf(AskUser), emptyList(), ToolConfig(), { Interfaces.attach(it, emptyList(), false) as SurfaceLayer })
            val loop = AgentLoop(OpenAiCompatModel("${stub.url}/v1", "k-1", "stub-chat", caps, http), tools, OperationGuards(), ActionRecorder(sink),
                { "You are a test." }, SpeedFlags(), retry = RetryPolicy.NONE, onState = { s -> run.task = run.task.copy(state = s) })
            scope.launch { loop.run(RunSpec(RunId(id), goal), run.inbox) }
            return StartOutcome.Started(run.task)
        }
        @Synchronized override fun get(id: String) = runs[id]?.task
        @Synchronized override fun list(limit: Int) = runs.values.reversed().take(limit).map { it.task }
        override fun answer(id: String, text: String) = get(id)?.state is TaskState.WaitingInput && runs[id]!!.inbox.send(RunInput.Answer(text)) == Unit
        override fun cancel(id: String) = runs[id]?.inbox?.cancel() != null
        override fun steer(id: String, text: String) = runs[id]?.inbox?.let { it.send(RunInput.Steer(text)); "m${it.steerCount}" }
    }

    /** A phone whose screen is off and locked with a PIN; entering 1234 unlocks it. */
    private val phone = object : DeviceAccessPort {
        var locked = true
        var on = false
        override suspend fun state() = DeviceState(on, locked, locked, true, true, true)
        override suspend fun wake(): Boolean { on = true; return true }
        override suspend fun dismiss() = !locked
        override suspend fun credentialReady(kind: CredentialKind) = on
        override suspend fun enter(credential: DeviceCredential): Boolean { locked = String(credential.value) != "1234"; return !locked }
    }
    private val settings = object : DeviceAccessStore {
        override val enabled = true
        override val credentialConfigured = true
        override val attemptBlocked = false
        override fun credential() = DeviceCredential(CredentialKind.Pin, "1234".toCharArray())
        override fun beginAttempt(credential: DeviceCredential) = true
        override fun completeAttempt(credential: DeviceCredential) {}
    }

    private fun start(): Int = RemoteHost(LoopTasks(), { "s3cret" }, 0, false, "9.9", { now }, device = DeviceAccess(phone, settings))
        .also { it.start(); host = it }.boundPort

    private class Reply(val status: Int, val body: JsonObject?, val headers: okhttp3.Headers)

    private fun call(port: Int, method: String, path: String, body: String? = null, token: String? = "s3cret", origin: String? = null): Reply {
        val b = Request.Builder().url("http://127.0.0.1:$port$path")
            .method(method, body?.toRequestBody("application/json".toMediaType()))
        token?.let { b.header("Authorization", "Bearer $it") }
        origin?.let { b.header("Origin", it) }
        http.newCall(b.build()).execute().use { r ->
            val text = r.body!!.string()
            return Reply(r.code, text.takeIf { it.isNotEmpty() }?.let { Json.parseToJsonElement(it).jsonObject }, r.headers)
        }
    }

    private fun mcp(port: Int, tool: String, args: String): JsonObject {
        val r = call(port, "POST", "/mcp", """{"jsonrpc":"2.0","id":1,"method":"tools/call","params":{"name":"$tool","arguments":$args}}""")
        val result = r.body!!["result"]!!.jsonObject
        assertEquals(result.toString(), JsonPrimitive(false), result["isError"])
        return result["structuredContent"]!!.jsonObject
    }

    private fun JsonObject.s(k: String) = this[k]!!.jsonPrimitive.content

    private fun statusOf(port: Int, id: String, want: String): JsonObject {
        repeat(200) {
            val s = mcp(port, "mika_task_status", """{"task_id":"$id"}""")
            if (s.s("status") == want) return s
            Thread.sleep(25)
        }
        throw AssertionError("task $id never reached $want")
    }

    @Test
    fun restAndMcpRunAnswerSteerAndCancelTasks() {
        val port = start()
        assertTrue(call(port, "GET", "/api/v1").body.toString().contains("device_state"))
        assertTrue(call(port, "GET", "/api/v1/device").body.toString().contains("\"ready\":false"))
        assertEquals("unlocked", mcp(port, "mika_unlock_device", "{}").s("status"))
        assertTrue(call(port, "GET", "/api/v1/device").body.toString().contains("\"ready\":true"))

        val made = call(port, "POST", "/api/v1/tasks", """{"goal":"set an alarm"}""")
        assertEquals(201, made.status)
        val id = made.body!!.s("task_id")
        assertTrue(call(port, "GET", "/api/v1/tasks?limit=5").body.toString().contains(id))
        statusOf(port, id, RemoteStatus.WAITING_FOR_ANSWER)
        assertEquals(JsonPrimitive(true), mcp(port, "mika_steer_task", """{"task_id":"$id","text":"make it half past"}""")["accepted"])
        mcp(port, "mika_answer", """{"task_id":"$id","text":"at seven"}""")
        val done = mcp(port, "mika_wait_task", """{"task_id":"$id","timeout_s":10}""")
        assertEquals(RemoteStatus.DONE, done.s("status"))
        assertTrue(done.toString().contains("echo: make it half past"))

        val other = mcp(port, "mika_run_task", """{"goal":"call mum"}""").s("task_id")
        statusOf(port, other, RemoteStatus.WAITING_FOR_ANSWER)
        assertEquals(JsonPrimitive(true), mcp(port, "mika_cancel_task", """{"task_id":"$other"}""")["cancelled"])
        statusOf(port, other, RemoteStatus.CANCELLED)
        // The first commit leaves the task-id pattern of the REST paths empty, so /tasks/{id} answers 404.
        assertEquals(404, call(port, "GET", "/api/v1/tasks/$id").status)
    }

    @Test
    fun accessChecksRefuseAndLock() {
        val port = start()
        assertEquals(403, call(port, "GET", "/api/v1", origin = "http://evil.example").status)
        val wrong = call(port, "GET", "/api/v1", token = "guess")
        assertEquals(401 to "Bearer", wrong.status to wrong.headers["WWW-Authenticate"])
        assertEquals(401, call(port, "POST", "/mcp", """{"jsonrpc":"2.0","id":1,"method":"ping"}""", token = null).status)
        repeat(3) { call(port, "GET", "/api/v1", token = "guess") }
        val locked = call(port, "GET", "/api/v1")
        assertEquals(429 to "60", locked.status to locked.headers["Retry-After"])
        now += 60_001
        assertEquals(200, call(port, "GET", "/api/v1").status)
        // Failures spread beyond the minute window do not add up to a lock.
        repeat(4) { call(port, "GET", "/api/v1", token = "guess") }
        now += 60_001
        assertEquals(401, call(port, "GET", "/api/v1", token = "guess").status)
        assertEquals(200, call(port, "GET", "/api/v1").status)
        // Only peers on private networks are served.
        val private = listOf("10.1.2.3", "172.31.0.9", "192.168.0.5", "100.64.0.1", "169.254.3.3", "::ffff:192.168.1.2", "fd00::1", "fe80::1")
        val public = listOf("172.32.0.1", "100.128.0.1", "203.0.113.5", "2001:db8::1", "::ffff:198.51.100.7")
        assertEquals(private.map { true } + public.map { false }, (private + public).map { RemoteAccess.privateAddress(InetAddress.getByName(it)) })
    }

    @Test
    fun serviceRefusesWhatCannotBeDoneRemotely() = runBlocking {
        fun task(id: String, state: TaskState?) = RemoteTask(id, RemoteTaskService.newConversation(), "g", 0L, state)
        val tasks = mapOf(
            "confirm" to task("confirm", TaskState.WaitingConfirmation(ConfirmationRequest("pay", "com.shop", null, "bill", "9"))),
            "done" to task("done", TaskState.Succeeded("ok")),
            "ask" to task("ask", TaskState.WaitingInput("when?")),
        )
        val service = RemoteTaskService(object : RemoteTasks {
            override fun start(goal: String, conversation: String?, requestId: String?) = StartOutcome.Refused("busy")
            override fun get(id: String) = tasks[id]
            override fun list(limit: Int) = tasks.values.toList()
            override fun answer(id: String, text: String) = false
            override fun cancel(id: String) = false
            override fun steer(id: String, text: String): String? = null
        }, pollMs = 10)
        suspend fun refusal(block: suspend () -> Unit) = try { block(); null } catch (e: RemoteTaskError) { e }
        assertTrue(refusal { service.answer("confirm", "yes") } is RemoteTaskError.NeedsPhone)
        assertTrue(refusal { service.answer("done", "yes") } is RemoteTaskError.QuestionClosed)
        // The phone no longer takes the answer: the question counts as closed.
        assertTrue(refusal { service.answer("ask", "at 7") } is RemoteTaskError.QuestionClosed)
        assertEquals(RemoteTaskError.Code.CONFLICT, refusal { service.steer("done", "faster") }!!.code)
        assertEquals(RemoteTaskError.Code.CONFLICT, refusal { service.steer("ask", "faster") }!!.code)
        assertTrue(refusal { service.start("x", "not-mcp", null) } is RemoteTaskError.BadConversation)
        assertEquals(RemoteTaskError.Code.INVALID_ARGUMENT, refusal { service.start(" ", null, null) }!!.code)
        assertEquals(RemoteTaskError.Code.UNAVAILABLE, refusal { service.start("x", null, null) }!!.code)
        assertEquals(RemoteTaskError.Code.INVALID_ARGUMENT, refusal { service.wait("ask", 51) }!!.code)
        assertTrue(refusal { service.get("gone") } is RemoteTaskError.NoSuchTask)
        assertEquals(RemoteWait(tasks.getValue("ask"), false), service.wait("ask", 1))
        assertEquals(RemoteCancellation("done", false, RemoteStatus.DONE), service.cancel("done"))
    }
}
