/*
 * Renders the three notification category rows in a fixed order, each passing its own status from
 * the overview and its own Fix value to the shared onFix callback.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.pelberio.mika.settings.NotificationOverview

/**
 * 三个通知分类行（注意、结果、进度），各自显示对应分类的状态，点击时交给 onFix 处理。
 */
@Composable
internal fun ColumnScope.NotificationChannelRows(
    overview: NotificationOverview,
    onFix: (Fix) -> Unit,
) {
    // The attention row alone is passed first = true, matching its place at the top.
    ChannelRowItem(StatusCopy.ATTENTION_CHANNEL, StatusCopy.NOTIF_ATTENTION_WHEN, overview.attention, Fix.OpenAttentionChannel, onFix, first = true)
    ChannelRowItem(StatusCopy.RESULT_CHANNEL, StatusCopy.NOTIF_RESULT_WHEN, overview.result, Fix.OpenResultChannel, onFix)
    ChannelRowItem(StatusCopy.PROGRESS_CHANNEL, StatusCopy.NOTIF_PROGRESS_WHEN, overview.progress, Fix.OpenProgressChannel, onFix)
}
