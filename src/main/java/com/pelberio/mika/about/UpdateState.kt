package com.pelberio.mika.about

/** Where the update check stands. */
enum class CheckStatus { Idle, Checking, Done, Failed }

/** Where an APK download stands. */
enum class DownloadPhase { Idle, Downloading, Paused, Ready, Failed }

/**
 * What the update check knows: the [latest] release seen, and [update] when that one is newer than the
 * running app. [manualRounds] counts finished checks, so a page can tell that the one it asked for is done.
 */
data class UpdateState(
    val status: CheckStatus = CheckStatus.Idle,
    val latest: ReleaseInfo? = null,
    val update: ReleaseInfo? = null,
    val manualRounds: Int = 0,
) {
    val hasUpdate: Boolean get() = update != null
}
