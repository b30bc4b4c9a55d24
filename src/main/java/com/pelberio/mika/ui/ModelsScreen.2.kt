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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.ui.components.Hairline
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/**
 * Kept at file level so every card shares one shape.
 */
private val RoleTileShape = RoundedCornerShape(12.dp)

/**
 * 模型设置一行：
 *   [图标磁贴]  标签                          ›
 *               标题
 *               副标题（非空时）
 * title 是模型 ID 时用 mono；未配置时用淡色。
 */
@Composable
fun RoleCard(
    icon: ImageVector,
    label: String,
    line: ModelsCopy.RoleLine,
    first: Boolean = false,
    tag: String,
    onClick: () -> Unit,
) {
    val c = MikaTheme.colors
    Column {
        // The divider goes above every card but the first, so stacked cards get one line between
        // each pair and none on top.
        if (!first) Hairline(0.dp)
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).testTag(tag)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The icon has no content description, so it is decorative and the label text carries
            // the meaning.
            Box(
                modifier = Modifier.size(40.dp).background(c.neutralSoft, RoleTileShape),
                contentAlignment = Alignment.Center,
            ) { Icon(icon, null, modifier = Modifier.size(21.dp), tint = c.ink) }
            // Weight 1 gives the text column all width left after the tile and chevron, so the
            // chevron stays at the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(label, color = c.ink3, fontSize = 12.5.sp, lineHeight = 17.sp)
                // One line with ellipsis, so a long model ID is cut short rather than wrapping.
                Text(
                    line.title,
                    color = if (line.unset) c.ink3 else c.ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = if (line.isModel) FontFamily.Monospace else null,
                    lineHeight = 22.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 1.dp),
                )
                // An empty subtitle drops the third line entirely instead of leaving a blank gap.
                if (line.subtitle.isNotEmpty()) {
                    Text(
                        line.subtitle,
                        color = if (line.subtitleOk) c.ok else c.ink2,
                        style = MikaType.caption,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(top = 1.dp),
                    )
                }
            }
            RowChevron()
        }
    }
}
