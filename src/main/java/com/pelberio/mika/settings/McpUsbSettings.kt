/*
 * Keeps the on/off state of a USB MCP mode and its access token, persisted in mcp-usb.json
 * together with the boot identifier current when the token was made. On construction the stored
 * token is restored only if its boot matches bootId() and it is at least MIN_TOKEN characters
 * long. Otherwise the json and the info file are deleted and the mode starts off. enable() creates
 * and saves a token, publish(port) writes the info file only while a token exists, and disable()
 * clears both files. The state-changing methods share the instance lock, and token is volatile so
 * token() reads it without locking.
 */
package com.pelberio.mika.settings

import com.pelberio.mika.core.mcp.McpUsb
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.SecureRandom
import java.util.Base64

/**
 * 模式开关 + token，持久化在 mcp-usb.json。
 * [bootId]：开机标识；读回时不等就视为失效 → 删 mcp-usb.json 与 info 文件、状态为「关」。
 * [infoFile]：注入的 info 文件路径发现器，可能返回 null（此时不发布）。
 */
class McpUsbSettings(
    private val dir: File,
    private val bootId: () -> String,
    private val infoFile: () -> File?,
    private val random: SecureRandom = SecureRandom(),
) {
    private companion object {
        /**
         * A generated token is 43 characters (32 bytes in unpadded URL-safe Base64), so it passes
         * this check.
         */
        const val MIN_TOKEN = 32
    }

    private val file = File(dir, "mcp-usb.json")
    private val _enabled = MutableStateFlow(false)
    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()
    @Volatile private var token: String? = null

    init {
        // A missing file, a parse error or non-object JSON all give null and land in the reset
        // branch.
        val o = runCatching { Json.parseToJsonElement(file.readText()) as? JsonObject }.getOrNull()
        val storedBoot = (o?.get("boot") as? JsonPrimitive)?.content
        val storedToken = (o?.get("token") as? JsonPrimitive)?.content
        if (storedBoot != null && storedBoot == bootId() && storedToken != null && storedToken.length >= MIN_TOKEN) {
            token = storedToken
            _enabled.value = true
        } else {
            file.delete()
            // runCatching keeps an exception from infoFile() or the delete from failing
            // construction.
            runCatching { infoFile()?.delete() }
        }
    }

    fun token(): String? = token

    /** 打开模式，生成 token；已开着则直接返回现有 token。 */
    @Synchronized fun enable(): String {
        // Returning early means repeated calls do not replace a token already handed out.
        token?.let { return it }
        val t = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(ByteArray(32).also { random.nextBytes(it) })
        dir.mkdirs()
        // The json is written to a temp file and then moved over mcp-usb.json, so the file holds
        // either the old or the new contents and never a half-written one.
        val tmp = File(dir, file.name + ".tmp")
        tmp.writeText(buildJsonObject {
            put("boot", bootId())
            put("token", t)
        }.toString())
        Files.move(tmp.toPath(), file.toPath(),
            StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        // The in-memory token is set only after the file is saved, so a failed write throws before
        // the mode turns on.
        token = t
        _enabled.value = true
        return t
    }

    /** 关闭模式：清 token、删本文件、删 info 文件。 */
    @Synchronized fun disable() {
        token = null
        _enabled.value = false
        file.delete()
        unpublish()
    }

    /** 发布 info 文件：临时文件写全→renameTo 换名。 */
    @Synchronized fun publish(port: Int) {
        val tok = token ?: return                 // 没开模式不发布
        val info = infoFile() ?: return
        info.parentFile?.mkdirs()
        val tmp = File(info.parentFile, info.name + ".tmp")
        tmp.writeText(McpUsb.info(port, tok, bootId()))
        if (!tmp.renameTo(info)) {                // 换名失败→先删目标再换一次
            info.delete()
            check(tmp.renameTo(info)) { "rename failed" }
        }
    }

    /** 撤布告：删 info 文件。 */
    @Synchronized fun unpublish() { runCatching { infoFile()?.delete() } }
}
