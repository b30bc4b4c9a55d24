/*
 * Download progress snapshot: for example, 512 of 2048 bytes gives percent 25, while a total of
 * zero or less gives null.
 */
package com.pelberio.mika.about

data class ApkDownloadState(
    val phase: DownloadPhase = DownloadPhase.Idle,
    val bytes: Long = 0,
    /** ≤0 ⇒ 长度未知 */
    val total: Long = -1,
) {
    /** 不知道总量就没有百分比 */
    val percent: Int?
        get() = if (total > 0) ((bytes.toDouble() / total) * 100).toInt().coerceIn(0, 100) else null
}
