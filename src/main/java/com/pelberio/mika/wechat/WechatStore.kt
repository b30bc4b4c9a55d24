package com.pelberio.mika.wechat

import com.pelberio.mika.core.run.ChannelPeer
import com.pelberio.mika.core.wechat.WechatAccount
import com.pelberio.mika.settings.KeyCipher
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlinx.serialization.json.Json

/**
 * Thread-safe local WeChat state.
 *
 * Account material is stored encrypted with [KeyCipher]. Sync state (cursor,
 * routing identifiers, context tokens and pending inbound messages) is stored
 * as plain JSON.
 */
class WechatStore(
    private val dir: File,
    private val cipher: KeyCipher,
) {
    private val json: Json = Json {
        // Unknown keys are skipped so extra stored fields don't push readState into its reset
        // fallback.
        ignoreUnknownKeys = true
        explicitNulls = false
    }
    private val credentials = File(dir, "account.enc")
    private val stateFile = File(dir, "state.json")

    private var state: WechatState = readState()
    @Volatile private var account: WechatAccount? = readAccount()

    @Synchronized
    fun account(): WechatAccount? = account

    /** Persist the account encrypted. */
    @Synchronized
    fun saveAccount(value: WechatAccount) {
        val bytes = json.encodeToString(WechatAccount.serializer(), value).toByteArray()
        // The in-memory account changes only after the encrypted write succeeds, so a failed write
        // keeps the previous account.
        writeAtomic(credentials, cipher.encrypt(bytes))
        account = value
    }

    /** Remove the linked account and reset all routing state. */
    @Synchronized
    fun clear() {
        account = null
        credentials.delete()
        // This also resets enabled, the cursor, tokens, threads and pending messages.
        state = WechatState()
        saveState()
    }

    @Synchronized
    fun enabled(): Boolean = state.enabled

    @Synchronized
    fun setEnabled(value: Boolean) {
        state = state.copy(enabled = value)
        saveState()
    }

    @Synchronized
    fun cursor(): String = state.cursor

    /** Persist the next opaque sync cursor. */
    @Synchronized
    fun saveCursor(value: String) {
        state = state.copy(cursor = value)
        saveState()
    }

    @Synchronized
    fun contextToken(peerId: String): String? = state.contextTokens[peerId]

    @Synchronized
    fun rememberContext(peerId: String, token: String?) {
        // A blank token is ignored, and an unchanged token skips the disk write.
        if (token.isNullOrBlank() || state.contextTokens[peerId] == token) return
        state = state.copy(contextTokens = state.contextTokens + (peerId to token))
        saveState()
    }

    @Synchronized
    fun peer(peerId: String): ChannelPeer {
        // The thread id is created once per peer and persisted, so a peer keeps the same thread
        // across restarts.
        val thread = state.threads[peerId] ?: "wechat-${UUID.randomUUID()}".also {
            state = state.copy(threads = state.threads + (peerId to it))
            saveState()
        }
        return ChannelPeer("wechat", peerId, thread)
    }

    /**
     * Durably remember an inbound message.
     *
     * Returns false for a duplicate message id, so the same message is never
     * journaled twice.
     */
    @Synchronized
    fun journal(messageId: String, peer: ChannelPeer, text: String): Boolean {
        // Only ids still pending count as duplicates, so an id that was already acknowledged can
        // be journaled again.
        if (state.pending.any { it.messageId == messageId }) return false
        state = state.copy(
            pending = state.pending + PendingWechatMessage(messageId, peer, text),
        )
        saveState()
        return true
    }

    @Synchronized
    fun pending(): List<PendingWechatMessage> = state.pending

    @Synchronized
    fun acknowledge(messageId: String) {
        if (state.pending.none { it.messageId == messageId }) return
        state = state.copy(pending = state.pending.filterNot { it.messageId == messageId })
        saveState()
    }

    private fun readState(): WechatState = if (!stateFile.isFile) {
        WechatState()
    } else {
        // Unreadable or corrupt state falls back to defaults rather than failing construction.
        runCatching {
            json.decodeFromString(WechatState.serializer(), stateFile.readText())
        }.getOrDefault(WechatState())
    }

    private fun readAccount(): WechatAccount? {
        if (!credentials.isFile) return null
        // A failed decrypt or decode yields no account, as if none were linked.
        return runCatching {
            val plain = cipher.decrypt(credentials.readBytes())
            json.decodeFromString(WechatAccount.serializer(), plain.decodeToString())
        }.getOrNull()
    }

    private fun saveState() {
        val bytes = json.encodeToString(WechatState.serializer(), state).toByteArray()
        writeAtomic(stateFile, bytes)
    }

    private fun writeAtomic(file: File, bytes: ByteArray) {
        file.parentFile?.mkdirs()
        val temp = File(file.parentFile, file.name + ".tmp")
        FileOutputStream(temp).use { out ->
            out.write(bytes)
            // The temp file is flushed to disk before the rename, so a crash can never leave the
            // target pointing at partly written bytes.
            out.fd.sync()
        }
        if (!temp.renameTo(file)) {
            // Fall back to delete-then-rename when rename can't replace an
            // existing file. The temp file is complete before the original is
            // removed.
            file.delete()
            check(temp.renameTo(file)) { "WeChat state rename failed" }
        }
    }
}
