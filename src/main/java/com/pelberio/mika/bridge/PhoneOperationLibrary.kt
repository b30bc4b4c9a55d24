/*
 * Keeps shortcut templates for two allowed client actions, plus suggestion counters, in
 * AtomicFiles under the no-backup directory. Each file name comes from scopeKey, which first
 * rejects any scope that doesn't match the current binding and connected vault. Every public entry
 * point holds one shared lock while it resolves its file, reads and validates it, and rechecks the
 * binding before any write or delete. After writing, each entry point reads the file back and
 * confirms the stored result.
 */
package com.pelberio.mika.bridge

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.security.MessageDigest
import kotlin.jvm.JvmStatic
import org.json.JSONObject

object PhoneOperationLibrary {
    private const val WLAN = "android.open_wifi_settings.v1"
    private const val SOUND = "android.open_sound_settings.v1"
    /**
     * Byte cap for a template file; SUGGESTION_LIMIT is the byte cap for the counter file.
     */
    private const val LIMIT = 4096
    private const val SUGGESTION_LIMIT = 192
    /**
     * Counts stop rising once an action reaches this value.
     */
    private const val SUGGESTION_THRESHOLD = 3
    private val slug = Regex("[a-z0-9]+(?:-[a-z0-9]+)*")
    private val lock = Any()

    private fun allowedAction(action: String): Boolean = action == WLAN || action == SOUND

    // Hex SHA-256 of the bound origin, device and persona.
    private fun scopeKey(context: Context, device: String, persona: String, generation: Long): String {
        // A mismatch throws IllegalStateException, so no file name is produced for a stale scope.
        check(PhoneLocalControl.matchesOperationSkillBinding(context, device, persona, generation))
        val vault = PhoneBridgeVault(context).read()
        val connection = vault.optJSONObject("connection")
        val origin = vault.optString("url")
        check(
            origin.isNotEmpty() &&
                vault.optString("device_id") == device &&
                vault.optBoolean("enabled") &&
                connection?.optString("state") == "connected" &&
                connection.optString("persona_id") == persona &&
                connection.optLong("generation") == generation,
        )
        // Generation is checked above but not hashed, so the same origin, device and persona map
        // to the same files across generations.
        val identity = JSONObject()
            .put("origin", origin)
            .put("device", device)
            .put("persona", persona)
        return MessageDigest.getInstance("SHA-256")
            .digest(identity.toString().toByteArray())
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    private fun scopedFile(
        context: Context,
        device: String,
        persona: String,
        generation: Long,
        action: String,
    ): AtomicFile {
        // WLAN files have no suffix and SOUND files end in "-sound"; any other action fails.
        val suffix = when (action) {
            WLAN -> ""
            SOUND -> "-sound"
            else -> error("Invalid client action")
        }
        return AtomicFile(
            File(
                context.noBackupFilesDir,
                "phone-operation-shortcut-${scopeKey(context, device, persona, generation)}$suffix.json",
            ),
        )
    }

    private fun suggestionFile(
        context: Context,
        device: String,
        persona: String,
        generation: Long,
    ) = AtomicFile(
        File(
            context.noBackupFilesDir,
            "phone-operation-suggestions-${scopeKey(context, device, persona, generation)}.json",
        ),
    )

    private fun readText(file: AtomicFile, limit: Int): String? =
        try {
            file.openRead().use { input ->
                val size = input.channel.size()
                // A zero-byte or oversized file throws IllegalArgumentException instead of
                // returning null.
                require(size in 1..limit.toLong())
                String(input.readBytes(), Charsets.UTF_8)
            }
        } catch (e: FileNotFoundException) {
            // Null only when the file is truly absent; if the base file exists, the exception
            // propagates.
            if (file.baseFile.exists()) throw e else null
        }

    private fun writeText(file: AtomicFile, text: String) {
        val stream = file.startWrite()
        try {
            stream.write(text.toByteArray(Charsets.UTF_8))
            file.finishWrite(stream)
        } catch (e: Exception) {
            // Discards the partial write, so the base file keeps its previous contents.
            file.failWrite(stream)
            throw e
        }
    }

    private fun readSuggestions(file: AtomicFile): JSONObject? {
        val text = readText(file, SUGGESTION_LIMIT) ?: return null
        val value = JSONObject(text)
        require(
            value.keys().asSequence().all {
                // Each value must be a JSON int from 1 to 3, and an absent key means zero; "{}" is
                // valid and means suggestions are on with no counts.
                allowedAction(it) && value.get(it) is Int && value.getInt(it) in 1..SUGGESTION_THRESHOLD
            },
        )
        return value
    }

    @JvmStatic
    fun readSuggestionCounts(context: Context, device: String, persona: String, generation: Long): JSONObject? =
        synchronized(lock) { readSuggestions(suggestionFile(context, device, persona, generation)) }

    @JvmStatic
    fun setSuggestionsEnabled(
        context: Context,
        device: String,
        persona: String,
        generation: Long,
        enabled: Boolean,
    ): JSONObject? =
        synchronized(lock) {
            val file = suggestionFile(context, device, persona, generation)
            if (enabled) {
                // Returns an existing counter file unchanged; otherwise it writes "{}" after a
                // binding check and returns the re-read result.
                readSuggestions(file) ?: run {
                    check(PhoneLocalControl.matchesOperationSkillBinding(context, device, persona, generation))
                    writeText(file, "{}")
                    checkNotNull(readSuggestions(file))
                }
            } else {
                check(PhoneLocalControl.matchesOperationSkillBinding(context, device, persona, generation))
                // Disabling deletes the file, verifies it is gone and returns null.
                file.delete()
                check(!file.baseFile.exists())
                null
            }
        }

    @JvmStatic
    fun countSharedOpen(
        context: Context,
        device: String,
        persona: String,
        generation: Long,
        action: String,
    ): JSONObject? =
        synchronized(lock) {
            require(allowedAction(action))
            val file = suggestionFile(context, device, persona, generation)
            // Returns null when suggestions are off, meaning no counter file exists.
            val current = readSuggestions(file) ?: return@synchronized null
            val count = current.optInt(action, 0)
            // For example, a count of 3 returns the object without writing, while a count of 1 is
            // stored as 2.
            if (count >= SUGGESTION_THRESHOLD) return@synchronized current
            check(PhoneLocalControl.matchesOperationSkillBinding(context, device, persona, generation))
            writeText(file, current.put(action, count + 1).toString())
            checkNotNull(readSuggestions(file))
        }

    private fun valid(text: String, action: String): JSONObject {
        val value = JSONObject(text)
        // Exactly these four keys are required, with no extras and none missing.
        require(value.keys().asSequence().toSet() == setOf("name", "revision", "client_action", "title"))
        val name = value.get("name") as? String ?: error("Invalid template")
        // Accepts Int or Long because JSONObject parses small numbers as Int.
        val revision = when (val raw = value.get("revision")) {
            is Int -> raw.toLong()
            is Long -> raw
            else -> error("Invalid revision")
        }
        val title = value.get("title") as? String ?: error("Invalid title")
        // For example, the title " Wi-Fi" fails the trim check, and a 41-character title fails the
        // length check.
        require(
            name.length in 1..100 &&
                slug.matches(name) &&
                revision in 1..1_000_000 &&
                value.get("client_action") == action &&
                title == title.trim() &&
                title.length in 1..40 &&
                title.codePoints().noneMatch {
                    Character.isISOControl(it) || Character.getType(it) in invalidTitleTypes
                },
        )
        // Rebuilds the object from only the validated values, so the returned text depends only on
        // those four fields.
        return JSONObject()
            .put("name", name)
            .put("revision", revision)
            .put("client_action", action)
            .put("title", title)
    }

    /**
     * Yields "" when no template file exists; otherwise yields the validated template text.
     */
    private fun read(file: AtomicFile, action: String) =
        readText(file, LIMIT)?.let { valid(it, action).toString() }.orEmpty()

    @JvmStatic
    fun read(context: Context, device: String, persona: String, generation: Long, action: String): String =
        synchronized(lock) { read(scopedFile(context, device, persona, generation, action), action) }

    @JvmStatic
    fun replace(
        context: Context,
        device: String,
        persona: String,
        generation: Long,
        action: String,
        expected: String,
        replacement: String,
    ): String =
        synchronized(lock) {
            val file = scopedFile(context, device, persona, generation, action)
            // An empty replacement requests deletion; any other replacement is validated against
            // the action first.
            val next = if (replacement.isEmpty()) replacement else valid(replacement, action).toString()
            // Compare-and-swap: expected must equal the current validated text, or "" when no file
            // exists.
            check(read(file, action) == expected)
            // When nothing changes, the binding recheck and the write are both skipped.
            if (expected != next) {
                check(PhoneLocalControl.matchesOperationSkillBinding(context, device, persona, generation))
                if (next.isEmpty()) file.delete() else writeText(file, next)
                check(read(file, action) == next)
            }
            next
        }

    /**
     * Stored as Int because Character.getType returns an Int.
     */
    private val invalidTitleTypes = setOf(
        Character.FORMAT.toInt(),
        Character.SURROGATE.toInt(),
        Character.LINE_SEPARATOR.toInt(),
        Character.PARAGRAPH_SEPARATOR.toInt(),
    )
}
