package com.pelberio.mika.task

import android.app.Notification
import android.app.NotificationManager
import com.pelberio.mika.MikaApp
import com.pelberio.mika.core.model.Capabilities
import com.pelberio.mika.core.model.ListedModel
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.mikaApp
import com.pelberio.mika.settings.ProviderConfig
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.llm.ModelStubServer

/** Issue 9 task tests: the model stand-in as the app's Main model, and TaskService fed the starts the app asks for. */
class TaskRunSupport(val stub: ModelStubServer) {
    val app: MikaApp = mikaApp()

    init {
        // Configured through the app's own provider store, as the model settings page saves it.
        val p = app.providers.connect("Stub", ProviderConfig.Kind.OpenAiCompat, "${stub.url}/v1", KEY,
            listOf(ListedModel(MODEL, toolCalls = true)), verified = setOf(MODEL))
        check(app.providers.use(ModelRole.Main, p.id, MODEL, Capabilities(toolCalls = true, vision = false, contextTokens = 32000, reasoning = false)))
    }

    private var starts = 0
    val service: TaskService by lazy { Robolectric.buildService(TaskService::class.java).create().get() }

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

    fun posted(channel: String): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.filter { it.channelId == channel }

    companion object {
        const val KEY = "sk-test"
        const val MODEL = "stub-model"
    }
}
