/*
 * Keeps device-access state and one credential in a single encrypted JSON file and mirrors the
 * decoded state in a StateFlow. Every write goes through save, which publishes the new state only
 * after the file is replaced. Changes that keep the credential go through update, which rereads it
 * from disk first. beginAttempt sets the blocked flag, and completeAttempt clears it for the same
 * revision.
 */
package com.pelberio.mika.settings

import com.pelberio.mika.core.device.CredentialKind
import com.pelberio.mika.core.device.DeviceAccessStore
import com.pelberio.mika.core.device.DeviceCredential
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Encrypted store for device-access state and its credential. */
class DeviceAccessSettings(private val dir: File, private val cipher: KeyCipher) : DeviceAccessStore {
    private val file = File(dir, "device-access.bin")
    /**
     * A missing, undecryptable or inconsistent file gives the default state (disabled, no
     * credential) instead of failing construction.
     */
    private val mutable = MutableStateFlow(runCatching { read()?.configOf() }.getOrNull() ?: DeviceAccessConfig())
    val config: StateFlow<DeviceAccessConfig> = mutable.asStateFlow()

    override val enabled: Boolean get() = config.value.enabled
    override val credentialConfigured: Boolean get() = config.value.kind != null
    override val attemptBlocked: Boolean get() = config.value.blocked

    @Synchronized
    fun setEnabled(on: Boolean) =
        try {
            update(config.value.copy(enabled = on))
        } catch (failure: Exception) {
            // If writing fails while disabling, memory is still switched off and the file deleted,
            // so access stays off even though the error is rethrown.
            if (!on) {
                mutable.value = config.value.copy(enabled = false)
                file.delete()
            }
            throw failure
        }

    @Synchronized
    fun setCredential(kind: CredentialKind, value: String) {
        val chars = value.toCharArray()
        // Validation runs on a char copy that is wiped afterward. Each new credential gets a fresh
        // random revision, so credentials handed out earlier stop matching.
        try {
            require(DeviceCredential.valid(kind, chars)) { "Unsupported credential format" }
        } finally {
            chars.fill('\u0000')
        }
        save(config.value.copy(kind = kind, blocked = false, revision = UUID.randomUUID().toString()), value)
    }

    @Synchronized
    fun clearCredential() = save(config.value.copy(kind = null, blocked = false, revision = ""), null)

    @Synchronized
    override fun credential(): DeviceCredential? = runCatching {
        val o = read() ?: return null
        val c = o.configOf()
        if (c != config.value) return null
        c.kind?.let { DeviceCredential(it, (o.getValue("credential") as JsonPrimitive).content.toCharArray(), c.revision) }
    }.getOrNull()

    @Synchronized
    override fun beginAttempt(credential: DeviceCredential): Boolean {
        // For example, a credential read before setCredential still carries the old revision and
        // is refused here.
        if (!enabled || attemptBlocked || config.value.revision != credential.revision || config.value.kind != credential.kind) return false
        update(config.value.copy(blocked = true))
        return true
    }

    @Synchronized
    override fun completeAttempt(credential: DeviceCredential) {
        // Only the matching revision releases the block, so a completion arriving after the
        // credential was replaced or cleared is ignored.
        if (config.value.revision == credential.revision) update(config.value.copy(blocked = false))
    }

    private fun read(): JsonObject? {
        if (!file.isFile) return null
        val bytes = cipher.decrypt(file.readBytes())
        try {
            return Json.parseToJsonElement(bytes.toString(Charsets.UTF_8)) as JsonObject
        } finally {
            // The decrypted plaintext is zeroed once it has been parsed.
            bytes.fill(0)
        }
    }

    private fun JsonObject.configOf(): DeviceAccessConfig {
        // An unknown kind name makes valueOf throw, which read failures treat as invalid.
        val kind = (this["kind"] as? JsonPrimitive)?.content?.let(CredentialKind::valueOf)
        val credential = (this["credential"] as? JsonPrimitive)?.content
        val chars = credential?.toCharArray()
        try {
            // Kind and credential must be present and valid together, or both absent. A set kind
            // also needs a non-empty revision. Missing or non-boolean flags read as false.
            val valid = (kind == null && credential == null) || (kind != null && chars != null && DeviceCredential.valid(kind, chars))
            check(valid)
            val revision = (get("revision") as? JsonPrimitive)?.content.orEmpty()
            check(kind == null || revision.isNotEmpty())
            return DeviceAccessConfig(
                enabled = (get("enabled") as? JsonPrimitive)?.booleanOrNull == true,
                kind = kind,
                blocked = (get("blocked") as? JsonPrimitive)?.booleanOrNull == true,
                revision = revision,
            )
        } finally {
            chars?.fill('\u0000')
        }
    }

    private fun update(config: DeviceAccessConfig) {
        val current = credential()
        try {
            // If the stored credential can't be read back, a config that still has a kind fails
            // here instead of being saved with a kind and no credential.
            check(config.kind == null || current != null) { "Credential unavailable; configure it again on the phone" }
            save(config, current?.let { String(it.value) })
        } finally {
            current?.close()
        }
    }

    private fun save(config: DeviceAccessConfig, credential: String?) {
        val body = buildJsonObject {
            put("enabled", config.enabled)
            put("blocked", config.blocked)
            put("revision", config.revision)
            // The credential is written only alongside a kind, so a null kind drops it from the
            // file.
            config.kind?.let {
                put("kind", it.name)
                put("credential", credential)
            }
        }.toString().toByteArray(Charsets.UTF_8)
        dir.mkdirs()
        val tmp = File(dir, file.name + ".tmp")
        try {
            tmp.writeBytes(cipher.encrypt(body))
            // Readers see either the old file or the new one whole. State is published only after
            // the move succeeds, and the finally block removes any leftover temp file.
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            mutable.value = config
        } finally {
            body.fill(0)
            tmp.delete()
        }
    }
}
