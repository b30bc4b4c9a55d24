package com.pelberio.mika.about

/** What the About page shows about the latest GitHub release. */
data class ReleaseInfo(
    val version: String,
    val name: String,
    val notes: String,
    val date: String?,
    val pageUrl: String,
    val apkUrl: String?,
    val apkSize: Long? = null,
    val apkDigest: String? = null,
) {
    /** Best URL for the update action. Falls back to the release page. */
    val downloadUrl: String get() = apkUrl ?: pageUrl
}
