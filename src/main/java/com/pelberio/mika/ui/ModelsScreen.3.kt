package com.pelberio.mika.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.ui.components.Hairline
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaSize
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

// One provider line with an initial badge, its name, a status line and an optional
// warning, plus a chevron.
@Composable
fun ProviderRow(
    p: Provider,
    line: String,
    first: Boolean,
    warning: String? = null,
    onClick: () -> Unit,
) {
    val c = MikaTheme.colors
    Column {
        // The divider goes above every row but the first, so the list has lines only between
        // entries.
        if (!first) Hairline()
        // Tests find rows by the "provider-" tag built from p.name, so changing that prefix breaks
        // them.
        Row(
            modifier = Modifier.fillMaxWidth().clickable { onClick() }
                .testTag("provider-${p.name}")
                .padding(horizontal = 16.dp)
                .padding(vertical = 11.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The badge letter comes from p.name, not the displayed name. take(1) yields an empty
            // badge for an empty name instead of throwing, and uppercase() ignores the device
            // locale.
            val initial = p.name.take(1).uppercase()
            Box(
                modifier = Modifier.size(MikaSize.tile).background(c.neutralSoft, MikaShapes.tile),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = initial,
                    color = c.ink,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // weight(1f) gives the text column the leftover width and keeps the chevron at the
            // row's right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = ModelsCopy.providerName(p), style = MikaType.body, color = c.ink, maxLines = 1)
                Text(
                    text = line,
                    style = MikaType.caption,
                    color = c.ink3,
                    modifier = Modifier.padding(top = 2.dp),
                )
                // An empty warning string still adds a spaced line; only null hides it.
                if (warning != null) {
                    Text(
                        text = warning,
                        style = MikaType.caption,
                        color = c.warn,
                        modifier = Modifier.padding(top = 2.dp).testTag("provider-warning-${p.name}"),
                    )
                }
            }
            RowChevron()
        }
    }
}
