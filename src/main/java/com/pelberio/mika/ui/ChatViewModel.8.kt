package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.chat.BranchCopyResult
import com.pelberio.mika.chat.BranchOrigin
import com.pelberio.mika.chat.BranchWorkspace
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.chat.CurrentChat
import com.pelberio.mika.chat.DeleteImpact
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.takeover.Takeover
import com.pelberio.mika.task.SteerNote
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class ChatViewModel(
    private val scope: CoroutineScope,
    internal val store: ConversationStore,
    /** Conversations that have a goal running in them right now. */
    private val activeConversations: StateFlow<List<String>>,
    private val clock: () -> Long,
    private val deletionImpact: (String) -> DeleteImpact,
    private val removeConversation: suspend (String) -> Unit,
    private val branchWorkspace: BranchWorkspace?,
    private val io: CoroutineContext,
    ) {
    private var lingerJob: Job? = null
    private var pendingStart: Job? = null
    private var pipClosed = false
    private var liveIndex = -1

    /** Steering notes held back until the run can take them. */
    private val held = mutableListOf<SteerNote>()

    internal val _ui = MutableStateFlow(ChatUi())
    val ui: StateFlow<ChatUi> = _ui.asStateFlow()

    /**
     * Conversations the user deleted: hidden from the UI at once, even while
     * their files are still being removed.
     */
    internal val _deleted = MutableStateFlow<Set<String>>(emptySet())
    val deleted: StateFlow<Set<String>> = _deleted.asStateFlow()

    /** Conversations being removed right now. A second removal is declined. */
    internal val deleting = mutableSetOf<String>()

    private val _branchCopy = MutableStateFlow<BranchCopyResult?>(null)

    fun clearBranchCopy() { _branchCopy.value = null }

    private var screenSeen = false

    // ── Unavailable conversations ───────────────────────────────────────────

    private fun branchBlocked(): Boolean {
        val id = _ui.value.conversationId
        // Branching is refused with no conversation, while a goal runs in it, during or after
        // deletion, or while the composer is busy.
        return id == null || id in activeConversations.value || id in _deleted.value || id in deleting || busy()
    }
    fun branchTurn(key: String): Int? = branchableTurn(_ui.value.exchanges, key, branchBlocked())
    fun retryTurn(key: String): Int? = retryableTurn(_ui.value.exchanges, key, branchBlocked())

    suspend fun branchFrom(throughTurn: Int): String? =
        branchInto(throughTurn, true) { exchanges, through, blocked -> !blocked && through in exchanges.indices }

    suspend fun branchBefore(turn: Int): BranchRetry? {
        // Read before branchInto, which ends by opening the new conversation.
        val source = _ui.value.exchanges.getOrNull(turn)?.goal
        val id = branchInto(turn, false) { exchanges, index, blocked -> !blocked && index in exchanges.indices } ?: return null
        return BranchRetry(conversationId = id, message = retryText(source.orEmpty()), reattach = needsReattach(source.orEmpty()))
    }

    private suspend fun branchInto(
        turn: Int,
        afterTurn: Boolean,
        allowed: (List<Exchange>, Int, Boolean) -> Boolean,
    ): String? {
        refreshParallel(); _branchCopy.value = null
        val current = _ui.value
        val source = current.conversationId ?: return null
        val visibleExchanges = current.exchanges
        // The block check runs again here, after refreshParallel, so a goal started in the
        // meantime still stops the branch.
        if (!allowed(visibleExchanges, turn, branchBlocked())) return null
        val target = store.newConversation()
        val inheritedTitle = withContext(io) { store.title(source) }
        // Title order: the stored title if it is not blank, then one built from the visible
        // exchanges, then the localized new-chat label.
        val title = inheritedTitle?.takeIf { it.isNotBlank() } ?: ChatCopy.title(visibleExchanges).ifBlank { tr(R.string.chat_new) }
        val origin = BranchOrigin(
            source, turn,
            afterTurn, clock(),
        )
        val copiedArtifacts = withContext(io) {
            // Branching through a turn copies that turn too; branching before it stops short of
            // it. The "before" fork counts as done only on a non-null result.
            if (afterTurn) store.forkAttachmentsThrough(source, target, turn, title, origin)
            else store.forkAttachmentsBefore(source, target, turn, title, origin) != null
        }
        // If the copy fails, null is returned and the pane stays where it was.
        if (!copiedArtifacts) return null
        // A failed inbox copy leaves the branch without it; cancellation still propagates.
        val copied = try {
            branchWorkspace?.copyInbox(source, target)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            null
        }
        // Null when there is no workspace or the inbox copy failed. It still replaces any earlier
        // result.
        _branchCopy.value = copied
        openConversation(target)
        return target
    }

    fun deleteImpact(id: String): DeleteImpact = deletionImpact(id)

    /**
     * Delete a conversation: hide it at once, leave it if it is on screen,
     * then remove it in the background.
     */
    fun deleteConversation(id: String) {
        // A second delete of an id already being removed does nothing.
        if (!deleting.add(id)) return
        _deleted.update { it + id }
        // A conversation on screen clears the pane; one off screen is only unparked.
        if (id == _ui.value.conversationId) startOver(id) else unpark(id)
        scope.launch {
            // Cancellation is rethrown and any other failure is dropped, so the id stays in
            // deleted and hidden. It always leaves deleting, even on failure.
            try { removeConversation(id) } catch (error: Exception) { if (error is java.util.concurrent.CancellationException) throw error } finally { deleting.remove(id) }
        }
    }

    fun renameConversation(id: String, title: String) {
        if (id in _deleted.value) return
        // Failures are ignored, and deleted ids are skipped.
        try { store.rename(id, title) } catch (_: Throwable) {}
    }
    fun setPinned(id: String, pinned: Boolean) {
        if (id in _deleted.value) return
        try { store.setPinned(id, pinned, clock()) } catch (_: Throwable) {}
    }

    /** Clear the pane for a new goal. */
    private fun startOver(id: String) {
        // Pending work is cancelled and held notes are dropped first, so nothing from the old run
        // reaches the new pane.
        lingerJob?.cancel(); pendingStart?.cancel(); pendingStart = null; held.clear(); unpark(id); liveIndex = -1; screenSeen = false; pipClosed = false
        val opened = if (parallel()) store.newConversation() else null
        _ui.update {
            // Only attachEnabled carries over; every other field starts fresh.
            ChatUi(conversationId = opened, takeover = Takeover.Stage.None, attachEnabled = it.attachEnabled)
        }
        markCurrent(CurrentChat.Fresh)
    }

    /** True while the composer is doing anything but idling. */
    fun busy(): Boolean = _ui.value.composer != ComposerMode.Idle
}
