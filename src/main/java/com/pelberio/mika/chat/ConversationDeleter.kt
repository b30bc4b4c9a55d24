/*
 * Deletes a conversation in a fixed order: its schedules, then any running tasks, then its
 * workspace, then remote task records and the stored conversation. Schedule work runs on the io
 * context. A running conversation is cancelled and then awaited on the active flow, up to
 * stopWaitMs.
 */
package com.pelberio.mika.chat

import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

class ConversationDeleter(
    private val store: ConversationStore,
    private val active: StateFlow<List<String>>,
    private val cancelTasks: (String) -> Unit,
    private val schedulesOf: (String) -> List<String>,
    private val removeSchedule: (String) -> Unit,
    private val deleteWorkspace: suspend (String) -> Unit,
    /** 等在跑会话退出 active 的最长等待(超时仍继续删除) */
    private val stopWaitMs: Long = 15_000L,
    // 默认走 Dispatchers.IO
    private val io: CoroutineContext = Dispatchers.IO,
    // 清除该会话的远端 task 记录
    private val forgetRemoteTasks: (String) -> Unit = {},
) {
    // A preview built from the current active snapshot; if the schedule lookup throws, the count
    // falls back to 0.
    fun impact(conversationId: String) = DeleteImpact(
        isRunning = conversationId in active.value,
        schedules = runCatching { schedulesOf(conversationId).size }.getOrDefault(0),
    )

    suspend fun delete(conversationId: String) {
        // 1 删该会话名下所有定时任务(单个失败不影响其余)
        withContext(io) {
            runCatching { schedulesOf(conversationId) }.getOrDefault(emptyList())
                .forEach { id -> runCatching { removeSchedule(id) } }
        }
        // 2 会话在跑时先取消,并等其退出 active(有超时)
        if (conversationId in active.value) {
            cancelTasks(conversationId)
            // The timeout result is discarded, so after 15 000 ms by default, deletion continues
            // even if the conversation is still listed.
            withTimeoutOrNull(stopWaitMs) { active.first { conversationId !in it } }
        }
        // 3 删工作空间;失败不阻断后续删除,取消照常抛出
        try {
            deleteWorkspace(conversationId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
        }
        // 4 清远端 task 记录并删除会话存储
        withContext(io) {
            // Not wrapped: if this throws, store.delete is skipped and the exception reaches the
            // caller.
            forgetRemoteTasks(conversationId)
            store.delete(conversationId)
        }
    }
}
