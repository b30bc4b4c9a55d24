package com.pelberio.mika.ui

import com.pelberio.mika.cap.sandbox.ImportResult
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.core.agent.QuoteMessage
import com.pelberio.mika.settings.Prerequisites
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The chat screen's state for the open conversation: sending, steering and answering, and the
 * attachment tray.
 */
public class ChatViewModel(
    private val scope: CoroutineScope,
    private val actions: TaskActions,
    internal val store: ConversationStore,
    private val activeConversations: StateFlow<List<String>>,
    private val importAttachments: suspend (conversationId: String, uris: List<String>) -> ImportResult,
    /** Reads just enough about picked attachments to list them, without copying anything yet. */
    private val describeAttachments: suspend (uris: List<String>) -> List<PendingAttachment>,
) {

    private var pipClosed = false
    private var screenSeen = false

    /** Index of the live exchange, or -1 when there is none. */
    private var liveIndex = -1

    internal val _ui = MutableStateFlow(ChatUi())
    private val ui: StateFlow<ChatUi> = _ui.asStateFlow()

    /** Add picked files to the pending tray; they are only described here and copied when sent. */
    public fun attach(uris: List<String>) {
        if (uris.isEmpty() || !canAttach(_ui.value)) return
        scope.launch {
            val items = try {
                describeAttachments(uris)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                emptyList()
            }
            _ui.update { current ->
                if (!canAttach(current)) return@update current
                val (kept, rest) = AttachTray.add(current.attachments, items)
                // The notice covers only this pick: older rejections are cleared and rest becomes
                // the new count.
                current.copy(attachments = kept, rejectedAttachments = emptyList(), rejectedCount = rest)
            }
        }
    }

    /** Add or remove one item in the tray. Returns false when the tray was full. */
    public fun toggleAttachment(item: PendingAttachment): Boolean {
        val current = _ui.value
        // When attaching is not allowed nothing changes, and this reports the tray as not full.
        if (!canAttach(current)) return true
        val toggled = AttachTray.toggle(current.attachments, item)
        _ui.update {
            it.copy(
                attachments = toggled.items,
            )
        }
        return !toggled.full
    }

    /** Remove one pending attachment before it is sent. */
    public fun removeAttachment(uri: String) {
        _ui.update {
            it.copy(
                attachments = it.attachments.filterNot { item -> item.uri == uri },
            )
        }
    }

    /** Clear the notice about attachments that were not added. */
    public fun dismissRejected() {
        _ui.update { it.copy(rejectedAttachments = emptyList(), rejectedCount = 0) }
    }

    /**
     * The chat screen has reached the foreground. On the first time only, the floating window is
     * shown for the live exchange if that exchange is still active.
     */
    internal fun onScreenOpened() {
        // The first open counts only while there is a live exchange; opening without one leaves
        // the floating window eligible to show later.
        if (liveIndex < 0 || screenSeen) return
        screenSeen = true
        _ui.update { current ->
            val live = current.exchanges.getOrNull(liveIndex)
            if (live == null || !active(live.status)) return@update current
            current.copy(pip = gated(current.pip.copy(visible = true)))
        }
    }

    /**
     * Apply the remembered close choice to a fresh state: nothing shows before the screen was
     * seen, and a closed window stays hidden.
     */
    private fun gated(p: PipUi): PipUi =
        when {
            // Before the screen is seen, every flag is reset so nothing shows.
            !screenSeen -> p.copy(visible = false, hidden = false, noOverlayAccess = false)
            // A closed window stays hidden, and the overlay notice is not raised for it.
            pipClosed -> p.copy(hidden = true, noOverlayAccess = false)
            else -> p.copy(hidden = false)
        }

    /**
     * Pin the quoted line this turn answers. [text] is trimmed here; a blank selection pins
     * nothing. The quote rides the draft until [send] consumes it.
     */
    public fun quote(from: QuoteMessage.From, text: String) {
        val clean = text.trim()
        if (clean.isNotEmpty()) {
            _ui.update { it.copy(quote = QuoteMessage.Quote(from, clean)) }
        }
    }

    /** Unpin the quote. */
    public fun clearQuote() {
        _ui.update { it.copy(quote = null) }
    }

    /** Blank text without pending attachments sends nothing, and nothing is sent while importing.
     *  Answering is never gated by [check]; starting a task is. Returns whether it sent. */
    public fun send(text: String, check: Prerequisites.Check): Boolean {
        // Called before the state is read, so the snapshot below includes any change it makes.
        refreshParallel()
        val current = _ui.value
        if (current.importing) return false
        val whole = text.trim()
        val sent = sendQuoted(whole, current, check)
        // A failed send keeps the quote for the next try.
        if (sent) _ui.update { it.copy(quote = null) }
        return sent
    }

    private fun sendQuoted(whole: String, current: ChatUi, check: Prerequisites.Check): Boolean =
        if (current.composer == ComposerMode.Idle && current.attachments.isNotEmpty()) {
            sendWithAttachments(QuoteMessage.compose(current.quote, whole), current.attachments, check)
        } else if (whole.isEmpty()) {
            false
        } else {
            val goal = QuoteMessage.compose(current.quote, whole)
            when (current.composer) {
                ComposerMode.Idle -> {
                    if (!check.canStartTask) {
                        _ui.update { it.copy(prerequisiteMissing = check.blockers) }
                        false
                    } else {
                        // A new conversation is created only when none is open.
                        val target = current.conversationId ?: store.newConversation()
                        begin(goal, target)
                        true
                    }
                }
                ComposerMode.Busy -> steer(goal, check)
                ComposerMode.Answer -> {
                    // In parallel mode the answer goes to the open conversation, and only while
                    // its task is still active.
                    if (!parallel()) {
                        actions.answer(goal)
                    } else {
                        val open = _ui.value.conversationId
                        // If the open conversation is no longer active, the answer is dropped but
                        // still counts as sent, so the quote is cleared.
                        if (open != null && open in activeConversations.value) {
                            actions.answerIn(open, goal)
                        }
                    }
                    true
                }
            }
        }

    private fun sendWithAttachments(
        whole: String,
        items: List<PendingAttachment>,
        check: Prerequisites.Check,
    ): Boolean {
        if (!check.canStartTask) {
            _ui.update { it.copy(prerequisiteMissing = check.blockers) }
            return false
        }
        // Stored before the import starts so the check after it compares against this
        // conversation.
        val target = _ui.value.conversationId ?: store.newConversation()
        // Mark the import as running; the tray stays until the copy is done.
        _ui.update {
            it.copy(
                conversationId = target,
                importing = true,
                rejectedAttachments = emptyList(),
                rejectedCount = 0,
            )
        }
        scope.launch {
            val result = try {
                importAttachments(target, items.map { it.uri })
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // A failed import rejects every item by name, so the whole tray is reported back.
                ImportResult(emptyList(), items.map { it.name })
            }
            val goal = withAttachments(whole, result.added)
            _ui.update {
                it.copy(
                    importing = false,
                    attachments = emptyList(),
                    rejectedAttachments = result.rejected,
                )
            }
            // Continue only while the same conversation is still open and idle.
            val current = _ui.value
            // The import ran asynchronously, so the conversation may have been switched or a task
            // started meanwhile; an empty goal starts nothing.
            if (goal.isNotEmpty() && current.conversationId == target && current.composer == ComposerMode.Idle) {
                begin(goal, target)
            }
        }
        // Reports sent as soon as the import is launched; the task itself starts later.
        return true
    }
}
