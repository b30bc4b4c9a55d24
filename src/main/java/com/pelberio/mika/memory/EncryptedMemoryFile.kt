package com.pelberio.mika.memory

import android.security.keystore.UserNotAuthenticatedException
import com.pelberio.mika.core.memory.MemoryItem
import com.pelberio.mika.core.memory.MemoryPersistence
import com.pelberio.mika.settings.KeyCipher
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.KeyStoreException
import java.security.ProviderException
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * One encrypted JSON file holding all memory items. Saves go through a
 * `.tmp`, fsync, then an atomic rename.
 *
 * A file that no longer decrypts or parses is moved aside to
 * `memory.bin.broken-<time>` rather than deleted. Authentication and
 * key store errors are rethrown instead.
 */
class EncryptedMemoryFile(
    dir: File,
    private val cipher: KeyCipher,
    private val clock: () -> Long,
) : MemoryPersistence {
    private val memDir: File = File(dir, "memory")
    private val file: File = File(memDir, FILE)
    private val tmp: File = File(memDir, "$FILE.tmp")

    // Tolerate fields this version doesn't know.
    private val json = Json { ignoreUnknownKeys = true }
    private val serializer = ListSerializer(MemoryItem.serializer())

    private val _brokenNotice = MutableStateFlow<String?>(null)
    /** The aside file's name after an unreadable-file move, or null. */
    val brokenNotice: StateFlow<String?> = _brokenNotice.asStateFlow()

    /**
     * load, save and wipe share this instance's lock, so moveAside runs under the lock held by
     * load.
     */
    @Synchronized
    override fun load(): List<MemoryItem> {
        if (!file.exists()) return emptyList()
        // This read is outside the try, so an I/O error propagates and leaves the file in place.
        val raw = file.readBytes()
        return try {
            json.decodeFromString(serializer, String(cipher.decrypt(raw), Charsets.UTF_8))
        } catch (e: Exception) {
            // These errors concern the key or user authentication rather than the file's contents.
            // The file stays put and the caller sees the error.
            if (e is UserNotAuthenticatedException
                || e is KeyStoreException
                || e is ProviderException
            ) {
                throw e
            }
            // Any other failure, such as bad ciphertext or malformed JSON, moves the file aside
            // and returns an empty list.
            moveAside()
            emptyList()
        }
    }

    @Synchronized
    override fun save(items: List<MemoryItem>) {
        memDir.mkdirs()
        // Encryption happens before the tmp file is opened, so an encryption failure writes
        // nothing.
        val bytes = cipher.encrypt(json.encodeToString(serializer, items).toByteArray(Charsets.UTF_8))
        FileOutputStream(tmp).use { out ->
            out.write(bytes)
            // The sync runs before the rename so the bytes are on disk before the new name points
            // at them.
            out.fd.sync()
        }
        Files.move(
            tmp.toPath(),
            file.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
    }

    /**
     * Delete every file in the memory directory, including a leftover
     * `.tmp` and moved-aside files, and clear [brokenNotice].
     */
    @Synchronized
    fun wipe() {
        // listFiles returns null when the directory is missing, so wiping before any save does
        // nothing.
        memDir.listFiles()?.forEach { it.delete() }
        _brokenNotice.value = null
    }

    /**
     * Move the unreadable file to `memory.bin.broken-yyyyMMddHHmmss`
     * (numeric suffix on same-second collisions). Never delete it.
     */
    private fun moveAside() {
        // Locale.US keeps the stamp ASCII digits whatever the device locale is.
        val stamp = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(clock())
        var target = File(memDir, "$FILE.broken-$stamp")
        var n = 1
        while (target.exists()) {
            // Collisions get -1, then -2, and so on.
            target = File(memDir, "$FILE.broken-$stamp-${n++}")
        }
        // There is no REPLACE_EXISTING here. The loop above makes sure the target name is free.
        Files.move(file.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE)
        _brokenNotice.value = target.name
    }

    private companion object {
        const val FILE = "memory.bin"
    }
}
