package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.about.CheckStatus
import com.pelberio.mika.about.UpdateState
import com.pelberio.mika.i18n.tr

/** 关于页（版本、更新、反馈、开源）的文案。 */
object AboutCopy {
    val AUTHOR: String get() = tr(R.string.about_author)
    val CHANGELOG: String get() = tr(R.string.about_changelog)
    val CHANGELOG_ALL: String get() = tr(R.string.about_changelog_all)
    val CHANGELOG_EMPTY: String get() = tr(R.string.about_changelog_empty)
    val CHANGELOG_LAST_VER_FALLBACK: String get() = tr(R.string.about_changelog_last_ver_fallback)
    val CHANGELOG_SUB: String get() = tr(R.string.about_changelog_sub)
    val CHECK: String get() = tr(R.string.about_check)
    val CHECK_SUB: String get() = tr(R.string.about_check_sub)
    val CHECK_SUB_NEW: String get() = tr(R.string.about_check_sub_new)
    val CHECK_UPDATE: String get() = tr(R.string.about_check_update)
    val DATA_NOTE: String get() = tr(R.string.about_data_note)
    val DIAGNOSTICS: String get() = tr(R.string.about_diagnostics)
    val DIAGNOSTICS_SUB: String get() = tr(R.string.about_diagnostics_sub)
    val FEEDBACK: String get() = tr(R.string.about_feedback)
    val FEEDBACK_GITHUB: String get() = tr(R.string.about_feedback_github)
    val FEEDBACK_GITHUB_SUB: String get() = tr(R.string.about_feedback_github_sub)
    val FEEDBACK_SHEET_SUB: String get() = tr(R.string.about_feedback_sheet_sub)
    val FEEDBACK_SUB: String get() = tr(R.string.about_feedback_sub)
    val GUIDE: String get() = tr(R.string.about_guide)
    val GUIDE_SUB: String get() = tr(R.string.about_guide_sub)
    val LICENSE_LINK: String get() = tr(R.string.about_license_link)
    val NO_BROWSER: String get() = tr(R.string.about_no_browser)
    val OFFLINE_TOAST: String get() = tr(R.string.about_offline_toast)
    val REPO: String get() = tr(R.string.about_repo)
    val REPO_SUB: String get() = tr(R.string.about_repo_sub)
    val SOURCE_CODE: String get() = tr(R.string.about_source_code)
    val TAGLINE: String get() = tr(R.string.about_tagline)
    val TITLE: String get() = tr(R.string.about_title)
    val UPDATE_DOWNLOAD: String get() = tr(R.string.about_update_download)
    val UPDATE_LATER: String get() = tr(R.string.about_update_later)
    val UP_TO_DATE_TOAST: String get() = tr(R.string.about_up_to_date_toast)

    /** What the update row shows at its end: a spinner, a red dot, and/or a short text. */
    data class CheckValue(
        val text: String? = null,
        val dot: Boolean = false,
        val highlight: Boolean = false,
        val spinner: Boolean = false,
    )

    fun version(versionName: String): String = tr(R.string.about_version, versionName)

    fun buildLabel(build: String): String = tr(R.string.about_build, build)

    fun updateTitle(version: String): String = tr(R.string.about_update_title, version)

    /** Under the update sheet's title: the installed version, and the release date when known. */
    fun updateSub(current: String, beta: Boolean, date: String?): String {
        val installed = if (beta) tr(R.string.about_update_sub_beta, current) else tr(R.string.about_update_sub, current)
        return if (date.isNullOrBlank()) installed else "$installed · $date"
    }

    /** The check row: spinning while checking, a dot and the new version when one is out. */
    fun checkValue(update: UpdateState): CheckValue = when {
        update.status == CheckStatus.Checking -> CheckValue(spinner = true)
        update.update != null -> CheckValue(tr(R.string.about_new_version, update.update!!.version), dot = true, highlight = true)
        update.status == CheckStatus.Failed -> CheckValue(tr(R.string.about_check_failed))
        else -> CheckValue()
    }

    /** The About row in Settings: the new version with a dot, else the installed one. */
    fun settingsValue(updateVersion: String?, versionName: String): CheckValue =
        if (!updateVersion.isNullOrBlank()) CheckValue(tr(R.string.about_new_version, updateVersion), dot = true, highlight = true)
        else CheckValue(versionName)

    /** The chat drawer marks About while a newer version is out. */
    fun drawerDot(update: UpdateState): Boolean = update.update != null
}
