/*
 * Turns a GitHub release JSON payload into a ReleaseInfo and round-trips ReleaseInfo through a
 * compact JSON object. fromGitHub reads the release fields and passes the asset list to pickApk,
 * which uses pickApkNamed and the ABI suffix map to choose one APK. toJson writes optional fields
 * only when they are non-null, and fromJson reads them back. The private str and strOrNumber
 * readers are used by all three paths.
 */
package com.pelberio.mika.about

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

object Releases {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Maps a device ABI to the suffix of its per-ABI APK. Only an exact
     * `-<suffix>.apk` match is accepted; the universal APK (one without any
     * known suffix) is the fallback if no per-ABI APK matches.
     */
    private val ABI_APK_SUFFIX = mapOf(
        "arm64-v8a" to "arm64",
    )

    /** Parse a GitHub release payload into a [ReleaseInfo], choosing the APK for [deviceAbis]. */
    fun fromGitHub(text: String, deviceAbis: List<String> = emptyList()): ReleaseInfo {
        val root = json.parseToJsonElement(text).jsonObject
        val tag = root.str("tag_name") ?: error("no tag_name")
        val body = root.str("body") ?: ""
        // If "assets" is missing or is not an array, the list is null, so apkUrl, apkSize and
        // apkDigest all stay null.
        val assets = root["assets"]?.runCatching { jsonArray }?.getOrNull()
            ?.map { it.jsonObject }
        // Prefer the APK built for one of this device's ABIs, in order; otherwise
        // fall back to the universal APK.
        val apk = assets?.let { pickApk(it, deviceAbis) }
        val version = AppVersion.normalize(tag)
        return ReleaseInfo(
            version = version,
            name = root.str("name")?.takeIf { it.isNotBlank() } ?: version,
            notes = body.trim(),
            date = root.str("published_at")?.take(10)?.takeIf { it.length == 10 },
            pageUrl = root.str("html_url") ?: "https://github.com/example-owner/example-app/releases/tag/$tag",
            apkUrl = apk?.str("browser_download_url"),
            apkSize = apk?.strOrNumber("size")?.toLongOrNull(),
            apkDigest = apk?.str("digest"),
        )
    }

    private fun pickApk(
        assets: List<kotlinx.serialization.json.JsonObject>,
        deviceAbis: List<String>,
    ): kotlinx.serialization.json.JsonObject? {
        // Only assets with a string name ending in ".apk" are kept, so the name reads with !!
        // below cannot fail.
        val apks = assets.filter { it.str("name")?.endsWith(".apk", ignoreCase = true) == true }
        for (abi in deviceAbis) {
            // ABIs without a mapping are skipped; for deviceAbis ["x86_64", "arm64-v8a"], only
            // "-arm64.apk" is searched for.
            val suffix = ABI_APK_SUFFIX[abi] ?: continue
            pickApkNamed(apks, suffix)?.let { return it }
        }
        // The fallback is the first APK whose name ends with no known suffix, or null if every APK
        // is per-ABI.
        return apks.firstOrNull { apk ->
            ABI_APK_SUFFIX.values.none { suffix ->
                apk.str("name")!!.endsWith("-$suffix.apk", ignoreCase = true)
            }
        }
    }

    private fun pickApkNamed(
        apks: List<kotlinx.serialization.json.JsonObject>,
        suffix: String,
    ): kotlinx.serialization.json.JsonObject? = apks.firstOrNull {
        it.str("name")!!.endsWith("-$suffix.apk", ignoreCase = true)
    }

    fun toJson(r: ReleaseInfo): JsonObject = buildJsonObject {
        put("version", r.version)
        put("name", r.name)
        put("notes", r.notes)
        r.date?.let { put("date", it) }
        put("pageUrl", r.pageUrl)
        r.apkUrl?.let { put("apkUrl", it) }
        r.apkSize?.let { put("apkSize", it) }
        r.apkDigest?.let { put("apkDigest", it) }
    }

    /**
     * A missing or non-string "version" makes !! throw, and runCatching turns that into a null
     * result.
     */
    fun fromJson(o: JsonObject): ReleaseInfo? = runCatching {
        ReleaseInfo(
            version = o.str("version")!!,
            name = o.str("name") ?: o.str("version")!!,
            notes = o.str("notes") ?: "",
            date = o.str("date"),
            pageUrl = o.str("pageUrl") ?: "https://github.com/example-owner/example-app/releases",
            apkUrl = o.str("apkUrl"),
            apkSize = o.strOrNumber("apkSize")?.toLongOrNull(),
            apkDigest = o.str("apkDigest"),
        )
    }.getOrNull()

    private fun JsonObject.str(key: String): String? {
        // Numbers, booleans and JSON null give null because only string primitives count.
        val p = this[key] as? JsonPrimitive ?: return null
        return if (p.isString) p.content else null
    }

    /**
     * Takes the content of any primitive, so the number 1234 becomes "1234", and JSON null becomes
     * "null", which toLongOrNull rejects.
     */
    private fun JsonObject.strOrNumber(key: String): String? =
        (this[key] as? JsonPrimitive)?.content
}
