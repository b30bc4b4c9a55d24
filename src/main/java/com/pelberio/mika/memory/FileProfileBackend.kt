package com.pelberio.mika.memory

import com.pelberio.mika.core.memory.ProfileBackend
import com.pelberio.mika.core.memory.ProfileEntry
import com.pelberio.mika.settings.KeyCipher
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The [ProfileBackend] over one file: an encrypted JSON list of
 * [ProfileEntry]s, written by atomic replace — never in place, so a
 * crash leaves the prior file whole.
 */
class FileProfileBackend(
    private val file: File,
    private val cipher: KeyCipher,
) : ProfileBackend {
    private val codec = ListSerializer(ProfileEntry.serializer())

    @Synchronized
    override fun read(): List<ProfileEntry> =
        if (!file.exists()) {
            emptyList()
        } else {
            // Unknown keys or bad data throw to the caller. Nothing is moved aside here.
            Json.decodeFromString(codec, String(cipher.decrypt(file.readBytes()), Charsets.UTF_8))
        }

    @Synchronized
    override fun write(entries: List<ProfileEntry>) {
        file.parentFile.mkdirs()
        // The tmp file sits in the same directory as the target so that the atomic move stays on
        // one file system.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeBytes(cipher.encrypt(Json.encodeToString(codec, entries).toByteArray(Charsets.UTF_8)))
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    }
}
