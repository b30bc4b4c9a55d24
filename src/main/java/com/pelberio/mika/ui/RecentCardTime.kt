/*
 * Renders a recent-task card's opened time as a one-line hint, measured against the
 * caller-supplied now.
 */
package com.pelberio.mika.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.pelberio.mika.browser.RecentItem
import com.pelberio.mika.browser.StartPageModel
import com.pelberio.mika.ui.theme.MikaColors
import com.pelberio.mika.ui.theme.MikaType

/** 最近任务卡里次级信息的相对时间（"23 分钟前"）。 */
@Composable
internal fun RecentCardTime(item: RecentItem, now: Long, colors: MikaColors) {
    // The label comes from openedAtMs versus now, so cards sharing one now value stay consistent;
    // maxLines = 1 stops it wrapping.
    Text(
        text = StartPageModel.relativeTime(item.openedAtMs, now),
        color = colors.ink3,
        maxLines = 1,
        style = MikaType.hint,
    )
}
