package com.pelberio.mika.core.selfcheck

/** The facts about the phone a self-check report starts with; [phoneSetupUnavailable] says why phone setup cannot work. */
data class DeviceFacts(
    val manufacturer: String,
    val model: String,
    val androidRelease: String,
    val androidSdk: Int,
    val abis: List<String>,
    val memoryBytes: Long,
    val screenWidthPx: Int,
    val screenHeightPx: Int,
    val adbAvailable: Boolean,
    val appVersion: String,
    val appBuild: String,
    val developerOptionsOpen: Boolean,
    val phoneSetupUnavailable: String? = null,
)
