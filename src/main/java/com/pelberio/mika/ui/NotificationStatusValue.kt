/*
 * Picks a text and tone pair from overview.appAllowed and hands both to RowValue, which shows them
 * at the end of the row.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.settings.NotificationOverview
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.components.ValueTone

/** 通知组里通知总开关行右侧的状态值: 已允许 → 已允许文案 (Ok 色),
 *  未允许 → [StatusCopy.HEADS_UP_ACTION] (Link 色). */
@Composable
internal fun RowScope.NotificationStatusValue(overview: NotificationOverview) {
  val (text, tone) = if (overview.appAllowed) {
    stringResource(R.string.settings_allowed) to ValueTone.Ok
  } else {
    // This branch uses the StatusCopy constant directly instead of going through stringResource.
    StatusCopy.HEADS_UP_ACTION to ValueTone.Link
  }
  RowValue(text, tone = tone)
}
