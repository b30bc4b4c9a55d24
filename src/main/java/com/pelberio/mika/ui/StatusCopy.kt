package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.core.agent.RunProgress
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.AccessibilityState
import com.pelberio.mika.settings.ChannelRow
import com.pelberio.mika.settings.Problem
import com.pelberio.mika.ui.components.ValueTone

/** 就绪状态、通知与运行进度的文案。 */
object StatusCopy {
    val ATTENTION_CHANNEL: String get() = tr(R.string.status_attention_channel)
    val HEADS_UP_ACTION: String get() = tr(R.string.status_heads_up_action)
    val NOTIFICATIONS: String get() = tr(R.string.status_notifications)
    val NOTIF_APP_SUBTITLE_OFF: String get() = tr(R.string.status_notif_app_subtitle_off)
    val NOTIF_APP_SUBTITLE_ON: String get() = tr(R.string.status_notif_app_subtitle_on)
    val NOTIF_ATTENTION_WHEN: String get() = tr(R.string.status_notif_attention_when)
    val NOTIF_FOOTER: String get() = tr(R.string.status_notif_footer)
    val NOTIF_PROGRESS_WHEN: String get() = tr(R.string.status_notif_progress_when)
    val NOTIF_RESULT_WHEN: String get() = tr(R.string.status_notif_result_when)
    val PROGRESS_CHANNEL: String get() = tr(R.string.status_progress_channel)
    val RESULT_CHANNEL: String get() = tr(R.string.status_result_channel)

    /** A problem's banner: what is wrong, one line on why, and the action's label. */
    data class Banner(val title: String, val detail: String, val link: String)

    /** A problem's explanation dialog; [action] and [fix] are set when the app can take the user there. */
    data class Explain(val title: String, val body: String, val action: String? = null, val fix: Fix? = null)

    /** The running step's progress line. */
    fun progress(p: RunProgress): String = when (p) {
        is RunProgress.Replay -> tr(R.string.status_progress_replay, p.step, p.total)
    }

    /** Item, amount and address of a payment the user must take over, one per line. */
    fun paymentLines(item: String?, amount: String?, address: String?): String? = listOfNotNull(
        item?.takeIf { it.isNotBlank() }?.let { tr(R.string.status_payment_item, it) },
        amount?.takeIf { it.isNotBlank() }?.let { tr(R.string.status_payment_amount, it) },
        address?.takeIf { it.isNotBlank() }?.let { tr(R.string.status_payment_address, it) },
    ).joinToString("\n").ifEmpty { null }

    fun accessibilityValue(state: AccessibilityState): Pair<String, ValueTone> = when (state) {
        AccessibilityState.On -> tr(R.string.status_a11y_on) to ValueTone.Ok
        AccessibilityState.EnabledNotRunning -> tr(R.string.status_a11y_not_running) to ValueTone.Warn
        else -> tr(R.string.status_a11y_off) to ValueTone.Bad
    }

    /** A notification channel's level: on, or turned down. */
    fun channelLevelValue(row: ChannelRow): Pair<String, ValueTone> =
        if (row.warn) tr(R.string.status_channel_quiet) to ValueTone.Warn
        else tr(R.string.status_channel_on) to ValueTone.Ok

    /** The notification row's value: all on, or something to fix. */
    fun notificationSummary(allGood: Boolean): Pair<String, ValueTone> =
        if (allGood)
            tr(R.string.status_notif_all_on) to ValueTone.Ok
        else tr(R.string.status_notif_check) to ValueTone.Warn

    /** The fix a problem row runs straight away, or null when it first explains itself. */
    fun directFix(problem: Problem): Fix? = when (problem) {
        Problem.NoModel -> Fix.AddModel
        is Problem.PhoneHelper -> Fix.OpenPhoneSetup
        else -> null
    }

    fun banner(problem: Problem): Banner = when (problem) {
        Problem.NoModel -> Banner(tr(R.string.status_no_model), tr(R.string.status_no_model_detail), tr(R.string.status_no_model_link))
        is Problem.PhoneHelper -> Banner(tr(R.string.status_phone_helper), tr(R.string.status_phone_helper_detail), tr(R.string.status_set_up))
        Problem.SystemTooOld -> Banner(tr(R.string.status_system_too_old), tr(R.string.status_system_too_old_detail), tr(R.string.status_learn_more))
        Problem.WebBusy -> Banner(tr(R.string.status_web_busy), tr(R.string.status_web_busy_detail), tr(R.string.status_learn_more))
        Problem.FocusMayLeak -> Banner(tr(R.string.status_focus_may_leak), tr(R.string.status_focus_may_leak_detail), tr(R.string.status_learn_more))
        else -> if (problem is Problem.Accessibility) {
            Banner(tr(R.string.status_a11y), tr(R.string.status_a11y_detail), tr(R.string.status_turn_on))
        } else {
            Banner(tr(R.string.status_problem), tr(R.string.status_problem_detail), tr(R.string.status_learn_more))
        }
    }

    /** The explanation of a problem; [release] is the phone's Android version. */
    fun explain(problem: Problem, release: String): Explain = when (problem) {
        Problem.NoModel -> Explain(tr(R.string.status_no_model), tr(R.string.status_no_model_detail), tr(R.string.status_no_model_link), Fix.AddModel)
        is Problem.PhoneHelper -> Explain(tr(R.string.status_phone_helper), tr(R.string.status_phone_helper_detail), tr(R.string.status_set_up), Fix.OpenPhoneSetup)
        Problem.SystemTooOld -> Explain(tr(R.string.status_system_too_old), tr(R.string.status_system_too_old_explain, release))
        Problem.WebBusy -> Explain(tr(R.string.status_web_busy), tr(R.string.status_web_busy_detail))
        Problem.FocusMayLeak -> Explain(tr(R.string.status_focus_may_leak), tr(R.string.status_focus_may_leak_explain, release))
        Problem.MoveBackFailed, Problem.MoveToMainFailed ->
            Explain(tr(R.string.status_move_failed), tr(R.string.status_move_failed_detail), tr(R.string.status_set_up), Fix.RepairPhoneHelper)
        else -> if (problem is Problem.Accessibility) {
            Explain(tr(R.string.status_a11y), tr(R.string.status_a11y_detail))
        } else {
            Explain(tr(R.string.status_problem), tr(R.string.status_problem_detail))
        }
    }
}
