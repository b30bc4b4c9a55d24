package com.pelberio.mika.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.ModelOption
import com.pelberio.mika.ui.components.Hairline
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.components.StatusPill
import com.pelberio.mika.ui.components.PillTone
import com.pelberio.mika.ui.theme.MikaTheme

// Draws one selectable model entry with its divider, id, tags, role pills and chevron.
@Composable
private fun ModelRow(
  o: ModelOption,
  roles: List<ModelRole>,
  first: Boolean,
  onClick: () -> Unit,
) {
  Column {
    // The first row gets no divider, so none appears above the list; the 16.dp inset matches the
    // row's horizontal padding.
    if (!first) Hairline(start = 16.dp)
    // Clickable comes before padding, so the padded area also responds to taps. The test tag
    // embeds the id, so duplicate ids give rows the same tag.
    Row(
      modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).testTag("model-${o.id}")
        .padding(horizontal = 16.dp, vertical = 11.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      // Weight 1f gives the text whatever width the pills and chevron leave; a long id is cut to
      // one ellipsized line.
      Column(Modifier.weight(1f)) {
        Text(
          o.id, style = modelIdStyle, color = MikaTheme.colors.ink,
          maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // The second flag is left at its default; only the third is turned off here.
        Box(Modifier.padding(top = 4.dp)) { Tags(o, showExtra = false) }
      }
      // One pill per role, in list order; an empty list shows none.
      roles.forEach { role ->
        StatusPill(ModelsCopy.roleName(role), PillTone.Accent)
      }
      RowChevron()
    }
  }
}
