/*
 * Builds a single list row for the selfConfig setting. Tapping the row sends the negation of
 * selfConfig, and the trailing switch passes its own new checked state to the same callback.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaSwitch
import com.pelberio.mika.ui.theme.MikaIcons

/** 工作期间设置组里的自配置开关行; 点整行或开关都切换 [selfConfig]. */
@Composable
internal fun ColumnScope.SelfConfigGroupContent(
  selfConfig: Boolean,
  onSelfConfig: (Boolean) -> Unit,
) {
  // The row is marked first = true because it is the only row in this group. selfConfig is a
  // remember key since the lambda captures it; otherwise the remembered lambda would keep sending
  // the first negation it computed. The testTag lets UI tests find the switch.
  ListRow(
    icon      = MikaIcons.spark,
    title     = stringResource(R.string.settings_self_config),
    subtitle       = stringResource(R.string.settings_self_config_sub),
    first = true,
    onClick   = remember(onSelfConfig, selfConfig) { { onSelfConfig(!selfConfig) } },
    trailing  = {
      MikaSwitch(
        checked         = selfConfig,
        onCheckedChange = onSelfConfig,
        modifier        = Modifier.testTag("work-self-config"),
      )
    },
  )
}
