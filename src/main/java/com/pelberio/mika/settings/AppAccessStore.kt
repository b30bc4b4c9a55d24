package com.pelberio.mika.settings

import com.pelberio.mika.core.access.AppAccessPolicy
import com.pelberio.mika.core.access.AppAccessState
import com.pelberio.mika.core.access.AppCategory
import com.pelberio.mika.core.access.AppClassification
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * The user's per-app access rules, in [file]: the apps Mika may not operate, the apps whose screens may
 * be shared, and each app's category (from the classifier, or set by the user). A file that exists but
 * cannot be read leaves the store unavailable, and only [reset] is offered then. While a page that must
 * not be seen by the agent is open ([protectUi]), [sensitiveUi] is true.
 */
class AppAccessStore(private val file: File) : AppAccessPolicy {
    private val _state = MutableStateFlow(read())
    val state: StateFlow<AppAccessState> = _state.asStateFlow()

    private val protectors = AtomicInteger(0)

    override fun current(): AppAccessState = _state.value

    /** Whether a protected page of this app is on screen. */
    val sensitiveUi: Boolean get() = protectors.get() > 0

    /** Marks a protected page as open until the returned handle is closed (once). */
    fun protectUi(): AutoCloseable {
        protectors.incrementAndGet()
        var open = true
        return AutoCloseable {
            synchronized(this) {
                if (open) {
                    open = false
                    protectors.decrementAndGet()
                }
            }
        }
    }

    /** Stores categories; a category the user confirmed is not replaced by the classifier's guess. */
    fun classify(results: Map<String, AppClassification>) = change { s ->
        val kept = s.classifications.filterValues { it.userConfirmed }
        s.copy(classifications = s.classifications + results.filterKeys { it !in kept || results.getValue(it).userConfirmed })
    }

    fun setAllowed(packageName: String, allowed: Boolean) = change { s ->
        s.copy(blocked = if (allowed) s.blocked - packageName else s.blocked + packageName)
    }

    fun setShareAllowed(packageName: String, allowed: Boolean) = change { s ->
        s.copy(shareAllowed = if (allowed) s.shareAllowed + packageName else s.shareAllowed - packageName)
    }

    fun blockPackages(packages: Set<String>) = change { s -> s.copy(blocked = s.blocked + packages) }

    fun allowAll() = change { s -> s.copy(blocked = emptySet()) }

    /** Starts over with no rules, also when the file could not be read. */
    @Synchronized
    fun reset() {
        file.delete()
        _state.value = AppAccessState()
    }

    @Synchronized
    private fun change(transform: (AppAccessState) -> AppAccessState) {
        val now = _state.value
        check(now.available) { "app access settings are unreadable" }
        val next = transform(now)
        write(next)
        _state.value = next
    }

    private fun read(): AppAccessState {
        if (!file.exists()) return AppAccessState()
        return runCatching {
            val o = Json.parseToJsonElement(file.readText()) as JsonObject
            fun set(key: String) = (o[key] as? JsonArray).orEmpty()
                .mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.toSet()
            val classes = (o["classifications"] as? JsonObject).orEmpty().mapNotNull { (pkg, value) ->
                val c = value as? JsonObject ?: return@mapNotNull null
                val name = (c["category"] as? JsonPrimitive)?.contentOrNull
                pkg to AppClassification(
                    category = AppCategory.entries.firstOrNull { it.name == name } ?: AppCategory.Unknown,
                    reason = (c["reason"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
                    userConfirmed = (c["userConfirmed"] as? JsonPrimitive)?.booleanOrNull ?: false,
                )
            }.toMap()
            AppAccessState(blocked = set("blocked"), shareAllowed = set("shareAllowed"), classifications = classes)
        }.getOrElse { AppAccessState(available = false) }
    }

    private fun write(s: AppAccessState) {
        file.parentFile?.mkdirs()
        val text = buildJsonObject {
            putJsonArray("blocked") { s.blocked.sorted().forEach { add(JsonPrimitive(it)) } }
            putJsonArray("shareAllowed") { s.shareAllowed.sorted().forEach { add(JsonPrimitive(it)) } }
            putJsonObject("classifications") {
                s.classifications.forEach { (pkg, c) ->
                    putJsonObject(pkg) {
                        put("category", c.category.name)
                        put("reason", c.reason)
                        put("userConfirmed", c.userConfirmed)
                    }
                }
            }
        }.toString()
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(text)
        check(tmp.renameTo(file)) { "cannot save app access settings" }
    }
}
