/*
 * Draws the master notification row, whose subtitle, tile tone, value text and click behaviour all
 * switch on overview.appAllowed. When notifications are allowed, the row is neutral, shows the
 * meets label and has no click handler; when they are not, it turns Bad and a click sends
 * Fix.AllowNotifications to onFix.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.pelberio.mika.R
import com.pelberio.mika.settings.NotificationOverview
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.components.ValueTone
import com.pelberio.mika.ui.theme.MikaIcons

/**
 * “通知” 总开关：显示应用整体通知状态；整体关闭时点它触发 Fix.AllowNotifications。
 */
@Composable
internal fun ColumnScope.NotificationMasterRow(
    overview: NotificationOverview,
    onFix: (Fix) -> Unit,
) {
    ListRow(
        icon = MikaIcons.bell,
        title = stringResource(R.string.settings_notif_master),
        subtitle = if (overview.appAllowed) StatusCopy.NOTIF_APP_SUBTITLE_ON else StatusCopy.NOTIF_APP_SUBTITLE_OFF,
        chevron = true,
        tone = if (overview.appAllowed) TileTone.Neutral else TileTone.Bad,
        onClick = if (overview.appAllowed) null else {
            // The lambda is remembered with onFix as its key, so it is rebuilt only when the
            // callback changes.
            remember(onFix) { { onFix(Fix.AllowNotifications) } }
        },
    ) {
        RowValue(
            if (overview.appAllowed) stringResource(R.string.settings_meets) else stringResource(R.string.pill_unsupported),
            if (overview.appAllowed) ValueTone.Ok else ValueTone.Bad,
        )
    }
}
