/*
 * Lays out the main settings group as seven stacked rows in a fixed order: model, phone
 * operations, WeChat, during-work, capsule, language and notifications. Each row gets its own
 * navigation callback from the caller. Every row except during-work has a trailing helper that
 * renders the current value from the passed state before a chevron. The composable holds no state
 * of its own, so rows change only when the caller passes new values.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.capsule.CapsuleMode
import com.pelberio.mika.i18n.AppLanguage
import com.pelberio.mika.settings.SystemStatus
import com.pelberio.mika.settings.notificationOverview
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.wechat.WechatConnectionState

@Composable
internal fun ColumnScope.SettingsGroupContent(
    onOpenModels: () -> Unit,
    onOpenPhoneOps: () -> Unit,
    onOpenWechat: () -> Unit,
    onOpenDuringWork: () -> Unit,
    onOpenCapsule: () -> Unit,
    onOpenLanguage: () -> Unit,
    status: SystemStatus,
    onOpenNotifications: () -> Unit,
    mainModel: String?,
    wechatState: WechatConnectionState,
    wechatBound: Boolean,
    capsuleMode: CapsuleMode,
    language: AppLanguage,
) {
    // Only this row is accented among these seven. Its value falls back to a not-set text when
    // mainModel is null.
    ListRow(
        icon = MikaIcons.spark,
        title = stringResource(R.string.settings_model),
        subtitle = stringResource(R.string.settings_model_sub),
        accent = true,
        onClick = onOpenModels,
        trailing = { ModelRowValue(mainModel = mainModel) },
    )
    ListRow(
        icon = MikaIcons.phone, title = stringResource(R.string.settings_phone_ops),
        onClick = onOpenPhoneOps,
        trailing = { PhoneOpsRowValue(status = status) },
    )
    ListRow(
        icon = MikaIcons.chats,
        title = stringResource(R.string.wechat_title),
        subtitle = stringResource(R.string.wechat_settings_sub),
        onClick = onOpenWechat,
        trailing = {
            WechatRowValue(
                wechatState = wechatState,
                wechatBound = wechatBound,
            )
        },
    )
    ListRow(
        icon = MikaIcons.moon,
        title = stringResource(R.string.settings_during_work),
        subtitle = stringResource(R.string.settings_during_work_sub),
        onClick = onOpenDuringWork,
        trailing = { RowChevron() },
    )
    // The title and subtitle come from CapsuleSettingsCopy constants rather than string resources,
    // unlike most rows here.
    ListRow(
        icon = MikaIcons.message,
        title = CapsuleSettingsCopy.TITLE,
        subtitle = CapsuleSettingsCopy.SUBTITLE,
        onClick = onOpenCapsule,
        trailing = { CapsuleRowValue(capsuleMode = capsuleMode) },
    )
    ListRow(
        icon = MikaIcons.globe,
        title = stringResource(R.string.settings_language_appearance),
        onClick = onOpenLanguage,
        trailing = { LanguageRowValue(language = language) },
    )
    // Notification copy is computed during composition. notificationOverview reduces the status to
    // a summary, and StatusCopy maps that summary to a text and tone pair.
    val notifCopy =
        StatusCopy.notificationSummary(notificationOverview(status).summary)
    // Destructuring requires the copy to supply component1 and component2, as a Pair or data class
    // does. The order gives text first, then tone.
    val (notifText, notifTone) = notifCopy
    ListRow(
        icon = MikaIcons.bell,
        title = StatusCopy.NOTIFICATIONS,
        subtitle = stringResource(R.string.settings_notif_sub),
        onClick = onOpenNotifications,
        trailing = {
            NotificationRowValue(
                notifText = notifText,
                notifTone = notifTone,
            )
        },
    )
}
