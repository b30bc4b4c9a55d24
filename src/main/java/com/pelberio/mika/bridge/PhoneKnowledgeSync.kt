/*
 * Keeps a relay-side catalog of the phone's skills and app knowledge patches in step with local
 * state. The catalog is gated by a consent key bound to the saved relay url and device id. consent
 * and initializeOnConfirmedEnable write that key into PhoneBridgeVault, and allowed compares it
 * with key, so a change of relay or device withdraws consent. sync is serialized by a mutex and
 * throttled by checkedAt; it either posts a deletion request or posts a catalog payload only when
 * its fingerprint changed. safelySync wraps sync with a Boolean result and stores a status message
 * on failure.
 */
package com.pelberio.mika.bridge

import android.content.Context
import android.os.Build
import android.os.SystemClock
import com.pelberio.mika.core.bridge.BridgeTransport
import com.pelberio.mika.core.knowledge.AppKnowledgeStage
import com.pelberio.mika.core.knowledge.GuideCatalog
import com.pelberio.mika.core.knowledge.GuideView
import com.pelberio.mika.core.skills.PersonalSkills
import com.pelberio.mika.memory.MemoryRuntime
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** 只向用户选择的 relay 上传受托管技能目录，不上传技能/记忆正文。 */
object PhoneKnowledgeSync {
    /**
     * Serializes sync so the throttle check, payload build and digest write of concurrent callers
     * never interleave.
     */
    private val lock = Mutex()
    /**
     * Holds the elapsedRealtime of the last attempt and is set before any network work, so a
     * failed attempt still blocks unforced retries for 30 seconds.
     */
    private var checkedAt = 0L

    /**
     * getString throws when url or device_id is missing, which allowed turns into false.
     */
    fun key(context: Context): String {
        val saved = PhoneBridgeVault(context).read()
        return MemoryRuntime.scopeKey(saved.getString("url"), saved.getString("device_id"), "catalog-consent")
    }

    fun allowed(context: Context): Boolean = runCatching {
        PhoneBridgeVault(context).read().optString("catalog_consent_key") == key(context)
    }.getOrDefault(false)

    /**
     * Opting out stores an empty key and queues a cloud deletion. Either way the digest is
     * dropped, so the next allowed sync uploads even an unchanged payload.
     */
    fun consent(context: Context, on: Boolean) {
        val consentKey = key(context)
        PhoneBridgeVault(context).update { saved ->
            saved.put("catalog_consent_key", if (on) consentKey else "")
                .put("catalog_delete_pending", !on)
                .remove("catalog_digest")
        }
    }

    /** 尚无目录授权记录时，只绑定到本次确认连接成功使用的同一 relay/device。 */
    fun initializeOnConfirmedEnable(context: Context) {
        val vault = PhoneBridgeVault(context)
        val saved = vault.read()
        // An existing record, including an empty key from an earlier opt-out, or a pending
        // deletion leaves the user's choice untouched.
        if (saved.has("catalog_consent_key") || saved.optBoolean("catalog_delete_pending")) return
        val expected = key(context)
        // Rechecks inside the update, so a consent choice or a relay or device change made after
        // the first read is not overwritten with a key for stale values.
        vault.update { now ->
            if (!now.has("catalog_consent_key") &&
                !now.optBoolean("catalog_delete_pending") &&
                now.optString("url") == saved.optString("url") &&
                now.optString("device_id") == saved.optString("device_id")
            ) {
                now.put("catalog_consent_key", expected).remove("catalog_digest")
            }
        }
    }

    suspend fun sync(context: Context, force: Boolean = false) = lock.withLock {
        val now = SystemClock.elapsedRealtime()
        // Example: with checkedAt 100 000 and now 120 000 the gap is 20 000, so an unforced call
        // returns at once.
        if (!force && now - checkedAt < 30_000) return@withLock
        checkedAt = now
        val saved = PhoneBridgeVault(context).read()
        val url = saved.getString("url")
        val client = BridgeTransport.defaultClient().newBuilder().callTimeout(8, TimeUnit.SECONDS).build()
        val transport = BridgeTransport(url, client)
        val token = saved.getString("device_token")
        if (!allowed(context)) {
            // The deletion flag is cleared only after post returns. If post throws, the flag
            // survives and safelySync reports a pending retry.
            if (saved.optBoolean("catalog_delete_pending")) {
                transport.post("/v1/device/knowledge", token, buildJsonObject {
                    put("consent", false)
                })
                PhoneBridgeVault(context).update {
                    it.put("catalog_delete_pending", false)
                        .put("catalog_status", "云端目录已删除；本地记忆和技能仍保留")
                }
            }
            return@withLock
        }
        // Without a connected session there is no persona to describe, so nothing is uploaded and
        // the stored digest stays as it is.
        val connection = saved.optJSONObject("connection") ?: return@withLock
        if (connection.optString("state") != "connected") return@withLock
        val runtime = MemoryRuntime.forPersona(
            context,
            connection.getString("persona_id")
        )
        // Installed skills precede pending ones, so on a name clash the installed entry is kept.
        // At most 200 skills are taken.
        val skills = (runtime.skills().list() + runtime.skills().pending())
            .distinctBy { it.name }
            .take(200)
        fun entry(
            name: String,
            status: String,
            version: String,
            kind: String,
            display: String
        ) = buildJsonObject {
            put("name", name)
            put("status", status)
            put("version", version)
            put("kind", kind)
            put("display_name", CatalogDisplayName.label(display, name))
        }
        val guides = GuideCatalog.loadBundled()
        val builtins = guides.items
            .filter { it.kind == "skill" }
            .mapNotNull { guide ->
                val view = guides.view("skill:${guide.name}") as? GuideView.Found ?: return@mapNotNull null
                entry(
                    "builtin-${guide.name}",
                    "builtin",
                    PersonalSkills.version(view.content),
                    "builtin",
                    guide.display
                )
            }
        val patches = runtime.appKnowledge().all()
            .filter { it.stage != AppKnowledgeStage.Archived }
            .map { patch ->
                val status = when (patch.stage) {
                    AppKnowledgeStage.Draft -> "pending"
                    AppKnowledgeStage.Trial -> "trial"
                    AppKnowledgeStage.Verified -> "active"
                    else -> "suspended"
                }
                entry(
                    "app-patch-${Regex("[^a-z0-9]+").replace(patch.appName.lowercase(), "-").trim('-')}-" +
                        PersonalSkills.fingerprint(patch.id).take(8),
                    status,
                    PersonalSkills.version(patch.markdown),
                    "app_knowledge",
                    CatalogDisplayName.label(patch.display, patch.appName) + " App 知识补丁"
                )
            }
        val personal = skills.map {
            entry(
                it.name,
                it.status.name,
                PersonalSkills.version(it.markdown),
                "personal",
                CatalogDisplayName.personal(it.markdown, it.name)
            )
        }
        // distinctBy keeps the first occurrence, so a personal skill shadows a patch or builtin of
        // the same name. Builtins are the first entries cut by the 200 cap.
        val entries = (personal + patches + builtins).distinctBy {
            it.getValue("name").jsonPrimitive.content
        }.take(200)
        val payload = buildJsonObject {
            put("consent", true)
            put("persona_id", connection.getString("persona_id"))
            put("generation", connection.getLong("generation"))
            putJsonObject("hardware") {
                put("brand", Build.BRAND.take(80))
                put("manufacturer", Build.MANUFACTURER.take(80))
                put("model", Build.MODEL.take(80))
                put("sdk", Build.VERSION.SDK_INT)
            }
            put("memory_count", runtime.store().items.value.size)
            putJsonArray("skills") {
                entries.forEach { add(it) }
            }
        }
        // The digest covers the whole payload, including hardware and memory_count, so a change in
        // the memory count alone triggers a re-upload.
        val digest = PersonalSkills.fingerprint(payload.toString())
        if (force || saved.optString("catalog_digest") != digest) {
            transport.post("/v1/device/knowledge", token, payload)
            // The digest and status are recorded only if the relay, device and consent still match
            // what this upload used. Otherwise nothing is written.
            PhoneBridgeVault(context).update { now ->
                if (now.optString("device_id") == saved.optString("device_id") &&
                    now.optString("url") == saved.optString("url") &&
                    allowed(context)
                ) {
                    now.put("catalog_digest", digest)
                        .put("catalog_status", "目录已同步；未上传记忆正文和技能脚本")
                }
            }
        }
    }

    /**
     * Returns true whenever sync completes without throwing, including the throttled and no-op
     * paths.
     */
    suspend fun safelySync(context: Context, force: Boolean = false): Boolean = try {
        sync(context, force)
        true
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        PhoneBridgeVault(context).update {
            val pendingDeletion = it.optBoolean("catalog_delete_pending")
            // The message says whether a cloud deletion or a catalog upload is still outstanding.
            // The digest is left untouched.
            val text = if (pendingDeletion) {
                "云端删除待重试；联网后自动重试"
            } else {
                "目录同步未完成；不影响本地记忆和任务"
            }
            it.put("catalog_status", text)
        }
        false
    }
}
