/*
 * Supplies the localized text for the built-in shell setup wizard, its status panel and its
 * pairing notification. Every property is a getter that calls tr on each read, so no string is
 * cached here and the text follows whatever tr returns at that moment. Setup steps and failures
 * map to small StepCopy and FailureCopy records through when expressions. Other helpers reuse
 * those records: goBackTo takes a step title, and notifyRetry and statusLine take failure titles
 * or bodies. HelperRestart chooses between USB-command and wireless wording in successNote,
 * usbCard and usageNote, and no state is kept between calls.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.core.shell.BuiltinShellFailure
import com.pelberio.mika.core.shell.BuiltinShellFix
import com.pelberio.mika.core.shell.BuiltinShellStatus
import com.pelberio.mika.core.shell.HelperRestart
import com.pelberio.mika.core.shell.SetupStep
import com.pelberio.mika.core.shell.SetupSuspect
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.ui.components.ValueTone

/**
 * 内置 Shell 设置向导及其状态面板共用的界面文案。
 */
object PhoneSetupCopy {
    val TITLE get() = tr(R.string.builtin_shell_title)
    val INTRO get() = tr(R.string.phone_setup_intro)

    val DIAGNOSTICS get() = tr(R.string.kernelsu_component_self_diagnostics_label)

    val LATER get() = tr(R.string.phone_setup_later)

    val BAR_TITLE get() = tr(R.string.wireless_adb_bar_title)
    val SKIP_NOTE get() = tr(R.string.phone_setup_skip_note)

    val UNAVAILABLE get() = tr(R.string.phone_setup_unavailable)
    val UNAVAILABLE_REASON get() = tr(R.string.phone_setup_unavailable_reason)

    // 每一步设置的文案
    data class StepCopy(val title: String, val body: String, val action: String?, val done: String, val brief: String)

    /**
     * Builds a new StepCopy on each call. There is no else branch, so every SetupStep must have a
     * case. Developer options, USB debugging, accessibility and wireless debugging share one done
     * label. Only PairingCode and Connect have their own done label.
     */
    fun step(s: SetupStep) = when (s) {
        SetupStep.DeveloperOptions -> StepCopy(
            tr(R.string.onboarding_setup_dev_title),
            tr(R.string.onboarding_setup_dev_body),
            tr(R.string.onboarding_setup_dev_action),
            tr(R.string.onboarding_setup_done),
            tr(R.string.builtin_shell_brief_dev),
        )

        SetupStep.UsbDebugging -> StepCopy(
            tr(R.string.onboarding_setup_usb_title),
            tr(R.string.onboarding_setup_usb_body),
            tr(R.string.onboarding_setup_usb_action),
            tr(R.string.onboarding_setup_done),
            tr(R.string.builtin_shell_brief_usb),
        )

        SetupStep.Accessibility -> StepCopy(
            tr(R.string.builtin_shell_title_accessibility),
            tr(R.string.onboarding_setup_accessibility_body),
            tr(R.string.onboarding_setup_accessibility_action),
            tr(R.string.onboarding_setup_done),
            tr(R.string.builtin_shell_brief_accessibility),
        )

        // This case reuses the USB step's action resource, so editing that string changes both
        // buttons.
        SetupStep.WirelessDebugging -> StepCopy(
            tr(R.string.onboarding_setup_wd_title),
            tr(R.string.onboarding_setup_wd_body),
            tr(R.string.onboarding_setup_usb_action),
            tr(R.string.onboarding_setup_done),
            tr(R.string.builtin_shell_brief_wd),
        )

        SetupStep.PairingCode -> StepCopy(
            tr(R.string.onboarding_setup_pairing_title),
            tr(R.string.builtin_shell_step_pairing),
            tr(R.string.wireless_adb_scan_qr),
            tr(R.string.builtin_shell_done_pairing),
            tr(R.string.builtin_shell_brief_pairing),
        )

        // 连接这一步没有动作按钮。
        SetupStep.Connect -> StepCopy(
            tr(R.string.builtin_shell_step_connect),
            tr(R.string.builtin_shell_connect_auto),
            null,
            tr(R.string.builtin_shell_connected),
            tr(R.string.builtin_shell_brief_connect),
        )
    }

    // 辅助功能步的分支文案
    val ACCESSIBILITY_SKIP get() = tr(R.string.onboarding_setup_accessibility_skip)
    val ACCESSIBILITY_SKIPPED get() = tr(R.string.onboarding_setup_accessibility_skipped)

    val APP_INFO get() = tr(R.string.onboarding_setup_app_info)
    val AUTO_READ_HINT get() = tr(R.string.onboarding_setup_auto_read_hint)

    /**
     * Inserts the current NOTIFY_ENTER_TITLE, so the fallback hint names the same title that the
     * pairing notification uses.
     */
    val AUTO_READ_FALLBACK get() = tr(R.string.onboarding_setup_auto_read_fallback, NOTIFY_ENTER_TITLE)
    /**
     * Builds a new three-item list on every read. The third item embeds NOTIFY_ACTION, so the
     * guide quotes the notification button's own label.
     */
    val NOTIFY_GUIDE get() = listOf(
        tr(R.string.onboarding_setup_notify_guide_1),
        tr(R.string.onboarding_setup_notify_guide_2),
        tr(R.string.onboarding_setup_notify_guide_3, NOTIFY_ACTION),
    )

    val TURNED_ON_NEXT get() = tr(R.string.onboarding_setup_turned_on)

    // 回看提示和可疑步骤说明
    val REVISIT_BACK get() = tr(R.string.builtin_shell_revisit_back)
    val REVISIT_NOTE get() = tr(R.string.builtin_shell_revisit_note)
    /**
     * The branches are checked in order. A DeveloperOptions suspect always gets the developer
     * text, even when unreadable is set. For any other step, unreadable wins over the disabled
     * wording; for example, Accessibility with unreadable true yields the unreadable text.
     */
    fun suspect(s: SetupSuspect): String = when {
        s.step == SetupStep.DeveloperOptions -> tr(R.string.builtin_shell_suspect_dev)
        s.unreadable -> tr(R.string.builtin_shell_suspect_unreadable)
        else -> tr(R.string.builtin_shell_suspect_disabled)
    }

    /**
     * Builds a full StepCopy only to take its title. For example, goBackTo(PairingCode) names the
     * step with the pairing title resource.
     */
    fun goBackTo(s: SetupStep) = tr(R.string.builtin_shell_go_back_to, step(s).title)
    val PORT_FOUND get() = tr(R.string.builtin_shell_port_found)

    val NEED_NOTIFICATIONS get() = tr(R.string.builtin_shell_need_notifications)
    val ALLOW_NOTIFICATIONS get() = tr(R.string.allow)

    /**
     * This message and the two below it substitute the same CHANNEL_NAME string, so all three name
     * the channel the same way as the notification section does.
     */
    val PAIRING_CHANNEL_OFF
        get() = tr(R.string.builtin_shell_channel_off, CHANNEL_NAME)
    val OPEN_PAIRING_CHANNEL get() = tr(R.string.builtin_shell_open_channel, CHANNEL_NAME)
    val PAIRING_LOWERED get() = tr(R.string.builtin_shell_channel_lowered, CHANNEL_NAME)
    val HEADS_UP_LOWERED get() = tr(R.string.builtin_shell_headsup_lowered)
    /**
     * This label comes from a resource that is shared outside the built-in shell strings, so
     * editing it affects every place that uses it.
     */
    val OPEN_HEADS_UP get() = tr(R.string.secondary_home_check_open_channel)

    val MANUAL_TOGGLE get() = tr(R.string.builtin_shell_headsup_manual)
    val MANUAL_HINT get() = tr(R.string.builtin_shell_headsup_manual_hint)

    // 配对码页的文案
    val CODE_LABEL get() = tr(R.string.builtin_shell_code_label)
    val PORT_LABEL get() = tr(R.string.builtin_shell_port_label)
    val PORT_HINT get() = tr(R.string.builtin_shell_port_hint)
    val SUBMIT get() = tr(R.string.builtin_shell_submit)
    val CODE_INVALID get() = tr(R.string.wireless_adb_invalid_code)
    val PORT_INVALID get() = tr(R.string.wireless_adb_invalid_port)
    val WORKING get() = tr(R.string.builtin_shell_working)
    val SCANNING_PORTS get() = tr(R.string.builtin_shell_scanning_ports)

    // 连接页文案
    val CONNECT_PORT_LABEL get() = tr(R.string.builtin_shell_connect_port_label)
    val CONNECT_PORT_HINT get() = tr(R.string.builtin_shell_connect_port_hint)
    val CONNECT_PORT_SUBMIT get() = tr(R.string.builtin_shell_connect_port_submit)

    // 收尾成功页文案
    val SUCCESS_LINE get() = tr(R.string.builtin_shell_success)
    /**
     * Only UsbCommand gets the USB note; every other HelperRestart value gets the general note.
     */
    fun successNote(restart: HelperRestart) =
        if (restart == HelperRestart.UsbCommand)
            tr(R.string.builtin_shell_success_usb_note) else tr(R.string.builtin_shell_success_note)
    val START_USING get() = tr(R.string.builtin_shell_start_using)

    val SUCCESS_DONE get() = tr(R.string.phone_setup_success_done)

    // USB 调试相关文案
    val USB_ASK get() = tr(R.string.onboarding_setup_usb_question)
    val USB_TITLE get() = tr(R.string.onboarding_setup_usb_card_title)
    val USB_BODY get() = tr(R.string.onboarding_setup_usb_card_body)
    val USB_COPY get() = tr(R.string.onboarding_setup_usb_copy)
    val USB_COPIED get() = tr(R.string.onboarding_setup_usb_copied)

    /** 文案随助手的重启方式而异。*/
    fun usbCard(restart: HelperRestart): Pair<String, String> =
        if (restart == HelperRestart.UsbCommand)
            /**
             * The unreachable variant replaces both the title and the body together. Callers read
             * first as the title and second as the body in both branches.
             */
            tr(R.string.onboarding_setup_usb_card_unreachable) to tr(R.string.onboarding_setup_usb_card_unreachable_body)
        else USB_TITLE to USB_BODY

    // 失败文案和修复按钮文字
    data class FailureCopy(val title: String, val body: String)

    /**
     * Has no else branch, so every BuiltinShellFailure must map to a title/body pair before this
     * compiles. notifyRetry and statusLine build their text from these pairs.
     */
    fun failure(f: BuiltinShellFailure) = when (f) {
        /**
         * Notifications do not show this title, because notifyRetry replaces it with its own retry
         * wording for WrongCode.
         */
        BuiltinShellFailure.WrongCode -> FailureCopy(
            tr(R.string.builtin_shell_failure_code), tr(R.string.builtin_shell_failure_code_body),
        )

        BuiltinShellFailure.PairingWindowClosed -> FailureCopy(
            tr(R.string.builtin_shell_failure_pairing_expired),
            tr(R.string.builtin_shell_failure_pairing_expired_body),
        )

        BuiltinShellFailure.NoWifi -> FailureCopy(
            tr(R.string.builtin_shell_failure_no_wifi), tr(R.string.builtin_shell_failure_no_wifi_body),
        )

        BuiltinShellFailure.WifiNotAllowed -> FailureCopy(
            tr(R.string.builtin_shell_failure_wifi_not_allowed),
            tr(R.string.builtin_shell_failure_wifi_not_allowed_body),
        )

        BuiltinShellFailure.ConnectFailed -> FailureCopy(
            tr(R.string.builtin_shell_failure_connect), tr(R.string.builtin_shell_failure_connect_body),
        )

        BuiltinShellFailure.NotLocal -> FailureCopy(
            tr(R.string.builtin_shell_failure_not_local), tr(R.string.builtin_shell_failure_not_local_body),
        )

        BuiltinShellFailure.AuthorizationRevoked -> FailureCopy(
            tr(R.string.builtin_shell_failure_unauthorized),
            tr(R.string.builtin_shell_failure_unauthorized_body),
        )

        BuiltinShellFailure.KeyUnreadable -> FailureCopy(
            tr(R.string.builtin_shell_failure_key), tr(R.string.builtin_shell_failure_key_body),
        )

        BuiltinShellFailure.HelperStartFailed -> FailureCopy(
            tr(R.string.builtin_shell_failure_helper), tr(R.string.builtin_shell_failure_helper_body),
        )

        /**
         * statusLine shows this failure's body instead of its title.
         */
        BuiltinShellFailure.UsbHelperStopped -> FailureCopy(
            tr(R.string.builtin_shell_failure_usb_stopped),
            tr(R.string.builtin_shell_failure_usb_stopped_body),
        )

        BuiltinShellFailure.Unknown -> FailureCopy(
            tr(R.string.builtin_shell_failure_unknown), tr(R.string.builtin_shell_failure_unknown_body),
        )
    }

    /**
     * RePair uses the same resource as REPAIR, and RunUsbCommand returns USB_COPY. As a result,
     * the fix button reads the same as the USB card's copy button.
     */
    fun fixLabel(fix: BuiltinShellFix) = when (fix) {
        BuiltinShellFix.Retry -> tr(R.string.builtin_shell_fix_retry)
        BuiltinShellFix.RePair -> tr(R.string.builtin_shell_repair)
        BuiltinShellFix.OpenWifi -> tr(R.string.builtin_shell_fix_open_wifi)
        BuiltinShellFix.OpenWirelessDebugging -> tr(R.string.builtin_shell_fix_open_wd)
        BuiltinShellFix.RunUsbCommand -> USB_COPY
    }

    val RECONNECT get() = tr(R.string.builtin_shell_connect)
    val REPAIR get() = tr(R.string.builtin_shell_repair)
    val REPAIR_SUBTITLE get() = tr(R.string.builtin_shell_repair_sub)

    // 取消配对及其确认
    val UNPAIR get() = tr(R.string.builtin_shell_unpair)
    val UNPAIR_SUBTITLE get() = tr(R.string.builtin_shell_unpair_sub)
    val UNPAIR_TITLE get() = tr(R.string.builtin_shell_warning)
    val UNPAIR_BODY get() = tr(R.string.builtin_shell_unpair_body)
    val UNPAIR_CONFIRM get() = tr(R.string.builtin_shell_unpair_confirm)
    val DEGRADED_LINE get() = tr(R.string.builtin_shell_degraded)
    val DEGRADED_ACTION get() = tr(R.string.boot_repair)

    // 配对通知文案
    val CHANNEL_NAME get() = tr(R.string.builtin_shell_channel_name)
    val NOTIFY_ENTER_TITLE get() = tr(R.string.builtin_shell_notify_enter_title)
    val NOTIFY_ENTER_TEXT get() = tr(R.string.builtin_shell_notify_enter_text)
    val NOTIFY_WINDOW_FOUND get() = tr(R.string.builtin_shell_notify_window_found)
    /**
     * This is a different resource from CODE_INVALID on the pairing page, so the notification and
     * page messages can be worded differently.
     */
    val NOTIFY_CODE_INVALID get() = tr(R.string.builtin_shell_code_invalid)

    /** 配对码错误和配对窗口关闭有专门的重试提示，其余失败用失败标题。*/
    fun notifyRetry(f: BuiltinShellFailure) = when (f) {
        // Any other failure, for example NoWifi, falls through to failure(f).title and shows the
        // general no-Wi-Fi failure title.
        BuiltinShellFailure.WrongCode -> tr(R.string.builtin_shell_notify_retry_code)
        BuiltinShellFailure.PairingWindowClosed -> tr(R.string.builtin_shell_notify_retry_expired)
        else -> failure(f).title
    }
    val NOTIFY_ACTION get() = tr(R.string.builtin_shell_notify_action)
    val NOTIFY_INPUT_LABEL get() = tr(R.string.builtin_shell_notify_input_label)
    val NOTIFY_WORKING get() = tr(R.string.builtin_shell_notify_working)
    val NOTIFY_DONE_TITLE get() = tr(R.string.builtin_shell_notify_done_title)
    val NOTIFY_DONE_TEXT get() = tr(R.string.builtin_shell_notify_done_text)
    val NOTIFY_PROBLEM_TEXT get() = tr(R.string.builtin_shell_notify_problem_text)

    /** 只有失败且修复方式为重试时才能重连。*/
    fun canReconnect(s: BuiltinShellStatus) =
        s is BuiltinShellStatus.Failed && s.fix == BuiltinShellFix.Retry

    val ROW_TITLE get() = tr(R.string.settings_advanced_access)
    val ROW_SUBTITLE get() = tr(R.string.builtin_shell_row_sub)

    /** 按助手的重启方式分两版。*/
    fun usageNote(restart: HelperRestart) =
        if (restart == HelperRestart.UsbCommand)
            tr(R.string.builtin_shell_usage_note_cmd)
        else
            tr(R.string.builtin_shell_usage_note_wd)

    // 状态值和状态行
    fun statusValue(s: BuiltinShellStatus): Pair<String, ValueTone> = when (s) {
        // Only Running gets the Ok tone, and Connecting is Plain. NotPaired shows the
        // open-settings label instead of a status word. Failed ignores the reason here, because
        // statusLine supplies the detail.
        BuiltinShellStatus.Running -> tr(R.string.builtin_shell_status_running) to ValueTone.Ok
        BuiltinShellStatus.NotPaired -> tr(R.string.action_open_settings) to ValueTone.Bad
        BuiltinShellStatus.WirelessDebuggingOff -> tr(R.string.builtin_shell_status_off) to ValueTone.Bad
        BuiltinShellStatus.Connecting -> tr(R.string.builtin_shell_status_connecting) to ValueTone.Plain
        is BuiltinShellStatus.Failed -> tr(R.string.builtin_shell_status_failed) to ValueTone.Bad
    }

    /**
     * usbDebugging defaults to true, so a caller that omits it gets the USB hint for Running. For
     * Connecting, this returns the same string that statusValue shows.
     */
    fun statusLine(s: BuiltinShellStatus, usbDebugging: Boolean = true): String = when (s) {
        BuiltinShellStatus.Running ->
            if (usbDebugging) tr(R.string.builtin_shell_status_running_usb_hint)
            else tr(R.string.builtin_shell_status_running_hint)

        BuiltinShellStatus.NotPaired -> tr(R.string.builtin_shell_status_not_paired_hint)
        BuiltinShellStatus.WirelessDebuggingOff -> tr(R.string.builtin_shell_status_off_hint)

        BuiltinShellStatus.Connecting -> tr(R.string.builtin_shell_status_connecting)
        is BuiltinShellStatus.Failed -> when (s.reason) {
            // NoWifi uses a status-specific line instead of the failure title or body.
            BuiltinShellFailure.NoWifi -> NO_WIFI_LINE
            // 失败标题后附上详细说明。
            BuiltinShellFailure.WifiNotAllowed ->
                tr(R.string.builtin_shell_failure_status_with_detail, failure(s.reason).title, WIFI_NOT_ALLOWED_LINE)

            // USB 助手停止时直接显示失败正文。
            BuiltinShellFailure.UsbHelperStopped -> failure(s.reason).body
            else -> failure(s.reason).title
        }
    }

    /**
     * These are the status-panel versions of the no-Wi-Fi and Wi-Fi-not-allowed messages, and
     * statusLine reads them.
     */
    val NO_WIFI_LINE get() = tr(R.string.builtin_shell_failure_no_wifi_status)
    val WIFI_NOT_ALLOWED_LINE get() = tr(R.string.builtin_shell_failure_wifi_not_allowed_status)
}
