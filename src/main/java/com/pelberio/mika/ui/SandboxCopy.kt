package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.cap.sandbox.SandboxUsage
import com.pelberio.mika.cap.sandbox.WorkspaceUsage
import com.pelberio.mika.core.cap.sandbox.SandboxStatus
import com.pelberio.mika.i18n.tr
import java.util.Locale

/** 沙盒（Linux 环境）设置页的文案。 */
object SandboxCopy {
    val CLEAR_ACTION: String get() = tr(R.string.sandbox_clear_action)
    val CLEAR_ALL: String get() = tr(R.string.sandbox_clear_all)
    val CLEAR_ALL_BODY: String get() = tr(R.string.sandbox_clear_all_body)
    val CLEAR_ALL_TITLE: String get() = tr(R.string.sandbox_clear_all_title)
    val CLEAR_TITLE: String get() = tr(R.string.sandbox_clear_title)
    val ISOLATION_UNAVAILABLE: String get() = tr(R.string.sandbox_isolation_unavailable)
    val NETWORK_EXPLAIN: String get() = tr(R.string.sandbox_network_explain)
    val NETWORK_SUBTITLE: String get() = tr(R.string.sandbox_network_subtitle)
    val NETWORK_TITLE: String get() = tr(R.string.sandbox_network_title)
    val RESET_CONFIRM_ACTION: String get() = tr(R.string.sandbox_reset_confirm_action)
    val RESET_CONFIRM_BODY: String get() = tr(R.string.sandbox_reset_confirm_body)
    val RESET_CONFIRM_TITLE: String get() = tr(R.string.sandbox_reset_confirm_title)
    val USAGE_NOTE: String get() = tr(R.string.sandbox_usage_note)
    val USAGE_TITLE: String get() = tr(R.string.sandbox_usage_title)

    /** A byte count in B, KB, MB or GB. */
    fun size(bytes: Long): String = when {
        bytes < 1024 -> "$bytes B"
        bytes < 1024L * 1024 -> String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0)
        bytes < 1024L * 1024 * 1024 -> String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024))
        else -> String.format(Locale.ROOT, "%.2f GB", bytes / (1024.0 * 1024 * 1024))
    }

    /** Under the reset row: what state the environment is in. */
    fun resetSubtitle(status: SandboxStatus): String = when (status) {
        is SandboxStatus.Installing -> tr(R.string.sandbox_reset_installing)
        is SandboxStatus.Ready -> tr(R.string.sandbox_reset_ready)
        else -> tr(R.string.sandbox_reset_subtitle)
    }

    fun workspaceTitle(w: WorkspaceUsage): String = w.dirName

    fun clearBody(target: WorkspaceUsage): String = tr(R.string.sandbox_clear_body, target.dirName, size(target.bytes))

    /** The usage card's rows as (label, bytes). */
    fun usageRows(u: SandboxUsage): List<Pair<String, Long>> =
        listOf(tr(R.string.sandbox_usage_workspaces) to u.workspaces.sumOf { it.bytes })
}
