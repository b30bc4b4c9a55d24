package com.pelberio.mika.chat

import android.content.Context
import com.pelberio.mika.core.userscreen.CapturedScreen
import com.pelberio.mika.core.userscreen.UserScreen
import com.pelberio.mika.core.userscreen.UserScreenSource
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.add
import kotlinx.serialization.json.put

/**
 * Screens the user shared into a conversation, kept under `user-screens/<conversation>/` as the
 * picture (`<id>.jpg`) and what it showed (`<id>.json`), for the run to look at by id.
 */
class UserScreenFiles(context: Context) : UserScreenSource {
    private val root = File(context.applicationContext.filesDir, "user-screens")

    /** Saves [shot] under [conversationId]; the screen with its new id. */
    suspend fun save(conversationId: String, shot: CapturedScreen): UserScreen = withContext(Dispatchers.IO) {
        require(conversationId.isNotBlank() && '/' !in conversationId && conversationId != "." && conversationId != "..")
        val id = UUID.randomUUID().toString()
        val screen = shot.screen.copy(id = id)
        val dir = File(root, conversationId).apply { mkdirs() }
        File(dir, "$id.jpg").writeBytes(shot.jpeg)
        File(dir, "$id.json").writeText(encode(screen).toString())
        screen
    }

    override suspend fun screen(id: String): UserScreen? = withContext(Dispatchers.IO) {
        find(id, "json")?.let { f -> runCatching { decode(Json.parseToJsonElement(f.readText()) as JsonObject) }.getOrNull() }
    }

    override suspend fun image(id: String): ByteArray? = withContext(Dispatchers.IO) { find(id, "jpg")?.readBytes() }

    private fun find(id: String, ext: String): File? {
        if (id.isBlank() || '/' in id) return null
        return root.listFiles()?.asSequence()?.map { File(it, "$id.$ext") }?.firstOrNull { it.isFile }
    }

    private fun encode(s: UserScreen): JsonObject = buildJsonObject {
        put("id", s.id)
        s.packageName?.let { put("packageName", it) }
        s.app?.let { put("app", it) }
        put("takenAt", s.takenAt)
        put("blocked", s.blocked)
        put("lines", buildJsonArray {
            s.lines.forEach { l -> add(buildJsonObject { put("x", l.x); put("y", l.y); put("text", l.text) }) }
        })
    }

    private fun decode(o: JsonObject): UserScreen {
        fun s(k: String) = (o[k] as? JsonPrimitive)?.contentOrNull
        return UserScreen(
            id = s("id").orEmpty(),
            packageName = s("packageName"),
            app = s("app"),
            takenAt = (o["takenAt"] as? JsonPrimitive)?.longOrNull ?: 0L,
            lines = (o["lines"] as? JsonArray).orEmpty().mapNotNull { e ->
                val l = e as? JsonObject ?: return@mapNotNull null
                UserScreen.Line(
                    (l["x"] as? JsonPrimitive)?.intOrNull ?: 0,
                    (l["y"] as? JsonPrimitive)?.intOrNull ?: 0,
                    (l["text"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
                )
            },
            blocked = (o["blocked"] as? JsonPrimitive)?.booleanOrNull == true,
        )
    }
}
