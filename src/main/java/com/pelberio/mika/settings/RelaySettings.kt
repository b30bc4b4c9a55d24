package com.pelberio.mika.settings

import com.pelberio.mika.core.remote.RelayPairing
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The relay's switches as the UI shows them; the pairing's token is read only through [RelaySettings.pairing]. */
data class RelayConfig(
    val paired: Boolean = false,
    val enabled: Boolean = false,
    val deviceAccess: Boolean = false,
)

/**
 * The remote relay pairing (gateway and device token) and its switches, in one encrypted file
 * (relay.bin) under [dir]. The state is published only after the file is replaced.
 */
class RelaySettings(private val dir: File, private val cipher: KeyCipher) {
    private val file = File(dir, "relay.bin")
    @Volatile private var stored: RelayPairing? = null
    private val mutable = MutableStateFlow(RelayConfig())
    val config: StateFlow<RelayConfig> = mutable.asStateFlow()

    init {
        runCatching {
            val o = Json.parseToJsonElement(cipher.decrypt(file.readBytes()).decodeToString()) as JsonObject
            val gateway = (o["gateway"] as? JsonPrimitive)?.content
            val token = (o["token"] as? JsonPrimitive)?.content
            stored = if (gateway != null && token != null) RelayPairing(gateway, token) else null
            mutable.value = RelayConfig(
                paired = stored != null,
                enabled = stored != null && (o["enabled"] as? JsonPrimitive)?.booleanOrNull == true,
                deviceAccess = (o["deviceAccess"] as? JsonPrimitive)?.booleanOrNull == true,
            )
        }
    }

    fun pairing(): RelayPairing? = stored

    @Synchronized fun save(pairing: RelayPairing) = write(pairing, config.value.copy(paired = true))

    @Synchronized fun setEnabled(on: Boolean) = write(stored, config.value.copy(enabled = on))

    @Synchronized fun setDeviceAccess(on: Boolean) = write(stored, config.value.copy(deviceAccess = on))

    /** Forgets the pairing and its switches. */
    @Synchronized fun clear() {
        file.delete()
        stored = null
        mutable.value = RelayConfig()
    }

    private fun write(pairing: RelayPairing?, next: RelayConfig) {
        dir.mkdirs()
        val body = buildJsonObject {
            pairing?.let { put("gateway", it.gateway); put("token", it.deviceToken) }
            put("enabled", next.enabled)
            put("deviceAccess", next.deviceAccess)
        }.toString()
        val tmp = File(dir, file.name + ".tmp")
        tmp.writeBytes(cipher.encrypt(body.encodeToByteArray()))
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        stored = pairing
        mutable.value = next.copy(paired = pairing != null)
    }
}
