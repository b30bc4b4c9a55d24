package com.pelberio.mika.task

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.pelberio.mika.MikaApp
import com.pelberio.mika.core.model.Capabilities
import com.pelberio.mika.core.model.ListedModel
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.core.remote.RemoteTasks
import com.pelberio.mika.core.remote.StartOutcome
import com.pelberio.mika.mikaApp
import com.pelberio.mika.settings.ProviderConfig
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.llm.ModelStubServer

/**
 * Task tests: the model stand-in as the app's Main model, and TaskService fed the starts the app asks for.
 * A plain (chat) or trigger start is handed to the persona chat; runs begin from MCP and channel starts.
 */
class TaskRunSupport(url: String) {
    constructor(stub: ModelStubServer) : this(stub.url)

    val app: MikaApp = mikaApp()

    init {
        // Configured through the app's own provider store, as the model settings page saves it.
        val p = app.providers.connect("Stub", ProviderConfig.Kind.OpenAiCompat, "$url/v1", KEY,
            listOf(ListedModel(MODEL, toolCalls = true)), verified = setOf(MODEL))
        check(app.providers.use(ModelRole.Main, p.id, MODEL, Capabilities(toolCalls = true, vision = false, contextTokens = 32000, reasoning = false)))
    }

    /** The app's Remote Task hub, which the MCP server's task tools call (MikaApp keeps it internal). */
    val hub: RemoteTasks by lazy {
        (MikaApp::class.java.getDeclaredField("remoteTasks\$delegate").apply { isAccessible = true }.get(app) as Lazy<*>).value as RemoteTasks
    }

    /** Starts [goal] as an MCP caller does and returns its run. */
    fun mcpRun(goal: String, id: String = UUID.randomUUID().toString()): TaskRun {
        val outcome = hub.start(goal, null, id)
        check(outcome is StartOutcome.Started) { "$outcome" }
        until("the MCP run") { app.taskState.runs.value.any { it.mcpExternalId == id } }
        return app.taskState.runs.value.single { it.mcpExternalId == id }
    }

    private var starts = 0
    // Made up front: creating a service idles the main looper, which never ends once an overlay's frames run.
    val service: TaskService = Robolectric.buildService(TaskService::class.java).create().get()

    /** Hands the service starts the app asked for to TaskService, as the system would. */
    fun deliver() {
        while (true) {
            val i = shadowOf(app).nextStartedService ?: break
            if (i.component?.className == TaskService::class.java.name) service.onStartCommand(i, 0, ++starts)
        }
    }

    /** Runs the looper and delivers service starts until [cond] holds. */
    fun until(what: String, ms: Long = 20_000, cond: () -> Boolean) = try {
        com.pelberio.mika.until(ms, what) { deliver(); cond() }
    } catch (e: AssertionError) {
        throw AssertionError("${e.message}; runs: ${app.taskState.runs.value.map { it.state.value }}", e)
    }

    /** The persona chat that TaskService opens for a plain or trigger start, in place of a run. */
    fun handedOver(what: String): Intent {
        until(what) { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity.also {
            assertEquals("cn.ka587.xingling.MainActivity", it.component?.className)
            assertEquals("chat", it.getStringExtra("native_tab"))
        }
    }

    fun posted(channel: String): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.filter { it.channelId == channel }

    companion object {
        const val KEY = "sk-test"
        const val MODEL = "stub-model"

        /** A model host that takes the request and never answers: a run stays Running on its model call. */
        fun <T> silentModel(block: (TaskRunSupport) -> T): T =
            ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { block(TaskRunSupport("http://127.0.0.1:${it.localPort}")) }
    }
}
