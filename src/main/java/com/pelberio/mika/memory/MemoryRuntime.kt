package com.pelberio.mika.memory

import android.content.Context
import com.pelberio.mika.bridge.PhoneBridgeVault
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.core.memory.MemoryItem
import com.pelberio.mika.core.memory.MemoryStore
import com.pelberio.mika.core.memory.ProfileStore
import com.pelberio.mika.knowledge.AppKnowledgeFiles
import com.pelberio.mika.replay.FileRouteStore
import com.pelberio.mika.settings.KeystoreKeyCipher
import com.pelberio.mika.settings.MemorySettings
import com.pelberio.mika.skills.PersonalSkillFiles
import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Memory runtime: one encrypted store + keystore key + file stack per root/key alias.
 * [of] returns the application's runtime; [forPersona] and [forConversation] return an isolated
 * runtime per server + device + persona scope.
 */
class MemoryRuntime(
    context: Context,
    private val root: File = context.applicationContext.filesDir,
    private val keyAlias: String = KEY_ALIAS,
) {
    private val app = context.applicationContext
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val _notes = MutableStateFlow<Map<String, RunNotes>>(emptyMap())
    val notes: StateFlow<Map<String, RunNotes>> = _notes.asStateFlow()
    /**
     * A note with an existing runId replaces the earlier one.
     */
    fun publish(n: RunNotes) = _notes.update { it + (n.runId to n) }

    private var file: EncryptedMemoryFile? = null
    private var store: MemoryStore? = null
    private var skills: PersonalSkillFiles? = null
    private var profile: ProfileStore? = null
    private var appKnowledge: AppKnowledgeFiles? = null
    private var settings: MemorySettings? = null
    private val _open = MutableStateFlow<MemoryOpen?>(null)
    val openRequest: StateFlow<MemoryOpen?> = _open.asStateFlow()
    fun requestOpen(o: MemoryOpen?) { _open.value = o }

    val routes: FileRouteStore by lazy { FileRouteStore(File(root, "routes")) }

    /**
     * Each call makes a new flow, which stays empty if the store fails to open.
     */
    fun items(): StateFlow<List<MemoryItem>> = MutableStateFlow<List<MemoryItem>>(emptyList()).also { out ->
        scope.launch(Dispatchers.IO) { runCatching { store() }.getOrNull()?.items?.collect { out.value = it } }
    }.asStateFlow()

    /**
     * Synchronized so concurrent callers get a single instance for this root.
     */
    @Synchronized fun file(): EncryptedMemoryFile = file
        ?: EncryptedMemoryFile(root, KeystoreKeyCipher(keyAlias), { System.currentTimeMillis() }).also { file = it }

    @Synchronized fun store(): MemoryStore = store
        ?: MemoryStore(file(), { System.currentTimeMillis() }, { UUID.randomUUID().toString() }).also { store = it }

    @Synchronized fun skills(): PersonalSkillFiles = skills ?: PersonalSkillFiles(root).also { skills = it }

    // App knowledge files, including the app-drafts directory.
    @Synchronized fun appKnowledge(): AppKnowledgeFiles = appKnowledge ?: AppKnowledgeFiles(root).also { appKnowledge = it }

    // Memory settings, stored as memory_settings.json under the root.
    @Synchronized fun settings(): MemorySettings = settings ?: MemorySettings(File(root, "memory_settings.json")).also { settings = it }

    // Encrypted profile stored at memory/profile.bin.
    @Synchronized fun profile(): ProfileStore = profile
        ?: ProfileStore(
            FileProfileBackend(File(root, "memory/profile.bin"), KeystoreKeyCipher(keyAlias)),
            newId = { UUID.randomUUID().toString() },
        ).also { profile = it }

    // Wipes the store, the encrypted file, the keystore key (best-effort), skills, app drafts and every
    // memory reference in the run notes.
    @Synchronized fun wipeAll() {
        store().clearAll()
        file().wipe()
        // Key deletion may throw, so it is ignored and the wipe goes on with the files.
        runCatching { KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry(keyAlias) }
        File(root, "skills").deleteRecursively()
        File(root, "knowledge/app-drafts").deleteRecursively()
        stripMemory(null)
        // Run steps are cleared too, since they may carry memory content.
        _notes.update { m -> m.mapValues { it.value.copy(steps = emptyList()) } }
    }

    /**
     * Removes the given memory ids from the run notes' memory notes and used-memory lists;
     * null removes all of them. The default runtime also strips them from the shared conversation store.
     */
    fun stripMemory(ids: Set<String>?) {
        // A null ids set makes keep() false for every id, so all memory references are removed.
        fun keep(id: String) = ids != null && id !in ids
        _notes.update { m ->
            m.mapValues { (_, n) ->
                n.copy(memoryNotes = n.memoryNotes.filter { keep(it.memoryId) },
                       usedMemory = n.usedMemory.filter { keep(it) })
            }
        }
        // Only the default runtime propagates to the shared conversation store.
        if (keyAlias == KEY_ALIAS) runCatching { ConversationStore.shared(app).stripMemory(ids) }
    }

    /** The Application implements this to provide the memory runtime. */
    interface Owner { val memory: MemoryRuntime? }

    companion object {
        // Memory-root isolation is keyed by SERVER + DEVICE + PERSONA, never the persona id alone.
        fun scopeKey(server: String, device: String, persona: String): String {
            // Blank parts are rejected so that a missing server or device never falls back to a
            // persona-only scope.
            require(server.isNotBlank() && device.isNotBlank() && persona.isNotBlank())
            // Each part is length-prefixed so different splits cannot collide: server "h/", device
            // "d1", persona "p" gives "1:h2:d11:p", whereas a plain join of ("h","d1p","") would
            // match. The trailing slash is trimmed so "h/" and "h" share one scope.
            val input = listOf(server.trimEnd('/'), device, persona)
                .joinToString("") { "${it.length}:$it" }
            return MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
        }
        /**
         * Cached per scope key, so every caller for the same server, device and persona shares one
         * runtime, with one file and one key.
         */
        private val scoped = ConcurrentHashMap<String, MemoryRuntime>()
        fun forPersona(context: Context, persona: String): MemoryRuntime {
            // getString throws if the vault lacks url or device_id.
            val v = PhoneBridgeVault(context).read()
            return isolated(context, v.getString("url"), v.getString("device_id"), persona)
        }
        private fun isolated(context: Context, server: String, device: String, persona: String): MemoryRuntime {
            val scope = scopeKey(server, device, persona)
            // Scoped data lives under noBackupFilesDir and uses its own keystore alias, so it
            // never shares the default root or key.
            return scoped.getOrPut(scope) { MemoryRuntime(context, File(context.applicationContext.noBackupFilesDir, "phone-personas/$scope"), "xingling-memory-$scope") }
        }
        fun forConversation(context: Context, conversation: String): MemoryRuntime {
            val tr = PhoneBridgeVault(context).read().optJSONObject("task_roles")
            val entry = tr?.optJSONObject(conversation)
            if (entry != null) {
                // A role entry without both device id and server URL fails rather than being
                // scoped by persona alone.
                require(entry.optString("_device_id").isNotBlank() && entry.optString("_server_url").isNotBlank())
                return isolated(context, entry.getString("_server_url"), entry.getString("_device_id"), entry.getString("persona_id"))
            }
            // An unknown conversation has no scope, so it throws instead of using the default
            // runtime.
            throw IllegalStateException("Missing phone role scope")
        }
        const val KEY_ALIAS = "mika-memory"

        /** Throws if the Application doesn't implement [Owner] or provides no runtime. */
        fun of(context: Context): MemoryRuntime =
            (context.applicationContext as? Owner)?.memory
                ?: error("the Application (${context.applicationContext.javaClass.name}) must implement MemoryRuntime.Owner to give the memory runtime")
    }
}
