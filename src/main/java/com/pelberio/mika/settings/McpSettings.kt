package com.pelberio.mika.settings

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/**
 * This device's computer-access switch, its listening port and its bearer token, kept in one
 * encrypted file (mcp.bin) under [dir]. The token is made on first use and kept until regenerated.
 */
class McpSettings(private val dir: File, private val cipher: KeyCipher) {
    private val file = File(dir, "mcp.bin")
    private val random = SecureRandom()
    private val stored: JsonObject? = runCatching {
        Json.parseToJsonElement(cipher.decrypt(file.readBytes()).decodeToString()) as? JsonObject
    }.getOrNull()

    @Volatile private var token: String? = (stored?.get("token") as? JsonPrimitive)?.content
    private val _enabled = MutableStateFlow((stored?.get("enabled") as? JsonPrimitive)?.booleanOrNull ?: false)
    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()

    /** The port the listener binds and the USB script forwards. */
    val port: Int = (stored?.get("port") as? JsonPrimitive)?.intOrNull ?: DEFAULT_PORT

    /** The bearer token, made and saved on first use. */
    @Synchronized fun token(): String = token ?: regenerate()

    @Synchronized fun setEnabled(on: Boolean) {
        save(on, token)
        _enabled.value = on
    }

    /** A fresh token; the old one stops working. */
    @Synchronized fun regenerate(): String {
        val t = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also { random.nextBytes(it) })
        save(_enabled.value, t)
        token = t
        return t
    }

    private fun save(enabled: Boolean, token: String?) {
        dir.mkdirs()
        val body = buildJsonObject {
            put("enabled", enabled)
            put("port", port)
            token?.let { put("token", it) }
        }.toString()
        val tmp = File(dir, file.name + ".tmp")
        tmp.writeBytes(cipher.encrypt(body.encodeToByteArray()))
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    private companion object {
        const val DEFAULT_PORT = 8765
    }
}
