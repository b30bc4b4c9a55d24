/*
 * Sends a list of (package, label) pairs to a chat model as one JSON object and turns the reply
 * into a classification for each package. classify builds the input, then asks the primary model
 * and then the fallback, which is skipped when it is the same instance. Each attempt has a
 * 30-second limit, and the reply's text parts are joined and handed to parse. A failure, timeout
 * or empty parse moves on to the next model, and the result is empty when no model yields entries.
 */
package com.pelberio.mika.core.access

import com.pelberio.mika.core.model.Author
import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.Role
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class AppClassifier(
    private val model: ChatModel,
    private val fallback: ChatModel? = null,
    private val language: String = "English",
) {
    suspend fun classify(apps: List<Pair<String, String>>): Map<String, AppClassification> {
        // Empty input returns at once, without calling any model.
        if (apps.isEmpty()) return emptyMap()
        val input = buildJsonObject {
            put("language", language)
            putJsonArray("apps") {
                apps.forEach { (pkg, label) ->
                    add(buildJsonObject {
                        put("package", pkg)
                        put("label", label)
                    })
                }
            }
        }
        // Try the primary model first, then the fallback; the first non-empty result wins.
        return listOfNotNull(model, fallback?.takeIf { it !== model }).firstNotNullOfOrNull { candidate ->
            try {
                // A timeout makes withTimeoutOrNull return null, so a slow model is treated like a
                // failed one and the fallback gets its turn.
                withTimeoutOrNull(30_000) {
                    val reply = candidate.complete(
                        Prompts.role("app_classifier"),
                        listOf(Message(Role.User, listOf(Part.Text(input.toString())), Author.User)),
                        emptyList(),
                    )
                    val text = reply.parts.filterIsInstance<Part.Text>().joinToString("") { it.text }
                    // Only the requested package names are accepted, so entries the model adds for
                    // other packages are dropped.
                    parse(text, apps.map { pair -> pair.first }.toSet())
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }?.takeIf { it.isNotEmpty() }
        }.orEmpty()
    }

    companion object {
        /**
         * Malformed JSON, or a top level that is not an array, gives an empty map through
         * runCatching. Unknown category names become AppCategory.Unknown, and a repeated package
         * keeps its last entry because of toMap.
         */
        fun parse(raw: String, packages: Set<String>): Map<String, AppClassification> =
            runCatching {
                // Strips a leading ```json or ``` fence and a trailing ``` fence, so
                // "```json\n[...]\n```" becomes "[...]".
                val json = raw.trim().removePrefix("```json").removePrefix("```").removeSuffix("```").trim()
                Json.parseToJsonElement(json).jsonArray.mapNotNull { item ->
                    val o = item.jsonObject
                    val pkg = o["package"]?.jsonPrimitive?.content ?: return@mapNotNull null
                    if (pkg !in packages) return@mapNotNull null
                    pkg to AppClassification(
                        category = o["category"]?.jsonPrimitive?.content
                            ?.let { name -> AppCategory.entries.firstOrNull { it.name == name } }
                            ?: AppCategory.Unknown,
                        reason = (o["reason"]?.jsonPrimitive?.content ?: "").take(240),
                    )
                }.toMap()
            }.getOrDefault(emptyMap())
    }
}
