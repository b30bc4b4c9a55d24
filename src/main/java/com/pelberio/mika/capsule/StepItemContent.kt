/*
 * Returns a ColumnScope content lambda that draws one step row: a tag chip aligned to the top
 * beside text limited to two lines and ellipsized. Tags and steps are parallel lists read at the
 * same position. current picks both the stronger ink color and the medium-weight Step style.
 */
package com.pelberio.mika.capsule

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelberio.mika.ui.theme.MikaColors

/** 步骤列表中的一行：可选的标签 + 步骤文字，当前步骤加粗并用主墨色。 */
internal fun StepItemContent(
    tags: List<String>,
    index: Int,
    steps: List<String>,
    current: Boolean,
    colors: MikaColors,
): @Composable ColumnScope.() -> Unit = {
  Row(verticalAlignment = Alignment.Top) {
    // getOrNull lets tags be shorter than steps. With two tags and index 3, no chip is drawn and
    // the text starts at the row's edge.
    tags.getOrNull(index)?.let { tag ->
      Text(
        tag,
        Modifier
          .padding(top = 3.dp, end = 5.dp)
          .background(colors.accentSoft, RoundedCornerShape(6.dp))
          .padding(horizontal = 5.dp),
        color = colors.accent,
        style = TextStyle(fontSize = 10.5.sp, fontWeight = FontWeight.Medium, lineHeight = 15.sp),
        maxLines = 1,
      )
    }
    // Unlike tags, steps is indexed directly, so index must lie in 0 until steps.size.
    Text(
      steps[index],
      Modifier.padding(vertical = 2.dp),
      color = if (current) colors.ink else colors.ink2,
      style = if (current) Step.copy(fontWeight = FontWeight.Medium) else Step,
      maxLines = 2,
      overflow = TextOverflow.Ellipsis,
    )
  }
}
