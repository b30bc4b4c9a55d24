/*
 * Holds state shared by running tasks: flows for the agent display and for whether any preview
 * screen is open, plus per-session model lookup. modelFor sends a session to its bound bridge
 * models if it is marked as bridged, in memory or in SharedPreferences; otherwise it calls the
 * swappable factory for the role. Aftermath models are kept in a separate map that modelFor does
 * not read. One instance is reached through the application Context.
 */
package com.pelberio.mika.task

import android.content.Context
import com.pelberio.mika.core.bridge.meterBridgeModels
import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.core.model.ModelSession
import com.pelberio.mika.settings.ProviderStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine

/**
 * 集中管理运行中任务共享的显示状态、画面开关与模型工厂。
 */
class TaskEnvironment {
    /**
     * Starts at -1 until a display id is published.
     */
    val agentDisplayId = MutableStateFlow(-1)
    val agentAppShown = MutableStateFlow(false)

    /**
     * Volatile so a factory swapped on one thread is seen by callers on other threads.
     */
    @Volatile
    var modelFactory: (Context, com.pelberio.mika.core.model.ModelSession) -> ChatModel? = defaultModelFactory

    @Volatile
    var lightModelFactory: (Context, ModelSession) -> ChatModel? = defaultLightModelFactory

    @Volatile
    var visionModelFactory: (Context, ModelSession) -> ChatModel? = defaultVisionModelFactory

    /**
     * 按会话绑定的模型表｜SCOPE: 线程共享
     */
    private val bridgeModels = java.util.concurrent.ConcurrentHashMap<String, Map<ModelRole, ChatModel>>()
    private val aftermathModels = java.util.concurrent.ConcurrentHashMap<String, Map<ModelRole, ChatModel>>()

    /**
     * 已绑定桥接模型的会话｜SCOPE: 内存，另持久化于 SharedPreferences
     */
    private val bridgeSessions = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

    fun bindAftermath(conversation: String, models: Map<ModelRole, ChatModel>) {
        // The key goes through ModelSession.of, so lookups must pass the same normalized value;
        // toMap stores a copy of the caller's map.
        aftermathModels[ModelSession.of(conversation).value] = models.toMap()
    }

    fun aftermathModel(session: ModelSession, role: ModelRole): ChatModel? = aftermathModels[session.value]?.get(role)

    fun releaseAftermath(conversation: String) {
        aftermathModels.remove(ModelSession.of(conversation).value)
    }

    fun bindBridge(context: Context, conversation: String, models: Map<ModelRole, ChatModel>) {
        val session = ModelSession.of(conversation).value
        // commit() writes synchronously, so the mark survives a restart that clears the in-memory
        // set.
        context.getSharedPreferences("xingling_bridge_sessions", Context.MODE_PRIVATE)
            .edit().putBoolean(session, true).commit()
        bridgeSessions += session
        val metered = meterBridgeModels(models)
        bridgeModels[session] = metered
    }

    /**
     * The session stays marked in memory and in preferences, so modelFor then returns null for it
     * instead of using the factories.
     */
    fun releaseBridge(conversation: String) {
        bridgeModels.remove(ModelSession.of(conversation).value)
    }

    fun modelFor(context: Context, session: ModelSession, role: ModelRole): ChatModel? =
        if (bridgeSessions.contains(session.value) ||
            context.getSharedPreferences("xingling_bridge_sessions", Context.MODE_PRIVATE).getBoolean(session.value, false)
        ) {
            // After a restart only the preference mark remains while the map is empty, so this
            // yields null.
            bridgeModels[session.value]?.get(role)
        } else {
            when (role) {
                ModelRole.Main -> modelFactory(context, session)
                ModelRole.Light -> lightModelFactory(context, session)
                ModelRole.Vision -> visionModelFactory(context, session)
            }
        }

    /**
     * Reads only the in-memory set, so after a restart this can be false while modelFor still
     * treats the session as bridged.
     */
    fun hasBridge(session: ModelSession): Boolean = bridgeSessions.contains(session.value)

    /** 网页画面是否打开 */
    val webScreenOpen = MutableStateFlow(false)

    /** 应用画面或网页画面任一打开时为 true */
    val previewOpen = combine(agentAppShown, webScreenOpen) { app, web -> app || web }

    /** 评测钩子 */
    internal val evalHooks = EvalHooks()

    companion object {
        val defaultModelFactory: (Context, com.pelberio.mika.core.model.ModelSession) -> ChatModel? = { context, session ->
            ProviderStore.get(context).modelFor(ModelRole.Main, session)
        }
        val defaultLightModelFactory: (Context, ModelSession) -> ChatModel? = { context, session ->
            ProviderStore.get(context).modelFor(ModelRole.Light, session)
        }
        val defaultVisionModelFactory: (Context, ModelSession) -> ChatModel? = { context, session ->
            ProviderStore.get(context).modelFor(ModelRole.Vision, session)
        }

        // Throws ClassCastException if the application class does not implement Owner.
        fun of(context: Context): TaskEnvironment = (context.applicationContext as Owner).tasks
    }

    /** 由应用级 Context 实现，提供共享的 TaskEnvironment */
    interface Owner {
        val tasks: TaskEnvironment
    }
}
