/*
 * Turns a Markdown string into Compose UI. MarkdownText parses the string into a list of MdBlock
 * values and provides a link handler, then passes the blocks to Blocks, which stacks them in a
 * spaced column and hands each one to Block. Block draws each block kind by itself, and it calls
 * Blocks again for quotes and list items with depth raised by one; that depth picks the bullet
 * glyph. TableBlock lays out a table's cells in a grid with its own measure policy. The Styles
 * built from the theme colors are used by parsing and are also a key for it.
 */
package com.pelberio.mika.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.ui.theme.MikaTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.max

/**
 * 会话内容 Markdown 输出。解析委托纯 Kotlin [MarkdownModel]，本文件只负责 MD→Compose 节点渲染：
 * 围栏代码块、`>` 引用竖 rule、表格 hair 边框 + fill 表头底、列表缩进 + 有序序号。
 *
 * `streaming=true` 时解析放到 Dispatchers.Default 异步执行，否则同步 [MarkdownModel.parse]。
 *
 * 链接：点击走本组件自有 UriHandler —— 显式 ACTION_VIEW + NEW_TASK，无匹配应用
 * 时 Toast 提示。
 */
@Composable
fun MarkdownText(
    markdown: String,
    style: TextStyle,
    modifier: Modifier = Modifier,
    streaming: Boolean = false,
) {
    val c = MikaTheme.colors
    // Styles are rebuilt only when the color set changes, and that new object in turn invalidates
    // the parse below through its key.
    val styles = remember(c) { MarkdownModel.Styles.of(c) }
    val blocks = if (streaming) {
        // The first streaming frame shows no blocks. When markdown or styles change, the producer
        // restarts and cancels the running parse, while the last parsed blocks stay on screen
        // until the new result is assigned.
        produceState(initialValue = emptyList<MdBlock>(), markdown, styles) {
            value = withContext(Dispatchers.Default) { MarkdownModel.parse(markdown, styles) }
        }.value
    } else {
        // The synchronous path parses on the composition thread, and only again when markdown or
        // styles change.
        remember(markdown, styles) { MarkdownModel.parse(markdown, styles) }
    }

    val ctx = LocalContext.current
    // The handler is keyed on the context so it never launches through a stale one. Because of the
    // NEW_TASK flag, startActivity also works when the context is not an Activity.
    val uriHandler = remember(ctx) {
        object : UriHandler {
            override fun openUri(uri: String) {
                try {
                    ctx.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                } catch (_: ActivityNotFoundException) {
                    Toast.makeText(ctx, tr(R.string.no_app_for_link), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // Text composed inside this provider opens its links through the handler above instead of the
    // platform default one.
    CompositionLocalProvider(LocalUriHandler provides uriHandler) {
        Blocks(blocks, style, modifier)
    }
}

@Composable
private fun Blocks(blocks: List<MdBlock>, style: TextStyle, modifier: Modifier = Modifier, depth: Int = 0, gap: Int = 8) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(gap.dp)) {
        blocks.forEach { Block(it, style, depth) }
    }
}

@Composable
private fun Block(b: MdBlock, style: TextStyle, depth: Int) {
    when (b) {
        is MdBlock.Para -> Text(text = b.text, style = style)
        is MdBlock.Heading -> {
            // Levels 1 to 3 get fixed sizes, and any deeper level keeps the body size and only
            // turns SemiBold. Line height is overridden only for levels 1 and 2.
            val sz = when (b.level) {
                1 -> 19.sp
                2 -> 17.5.sp
                3 -> 16.sp
                else -> style.fontSize
            }
            Text(
                text = b.text,
                modifier = Modifier.padding(top = 2.dp),
                style = style.copy(
                    fontSize = sz,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = when (b.level) { 1 -> 25.sp; 2 -> 23.sp; else -> style.lineHeight },
                ),
            )
        }
        is MdBlock.Code -> {
            // horizontalScroll gives the text unbounded width, so long code lines scroll instead
            // of wrapping. The background is drawn before the scroll so it stays fixed at full
            // width, and the padding sits inside the scrolled content.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MikaTheme.colors.fill, RoundedCornerShape(10.dp))
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 11.dp, vertical = 9.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(
                    text = b.code,
                    style = style.copy(fontSize = 13.sp, fontFamily = FontFamily.Monospace, lineHeight = 19.sp),
                )
            }
        }
        is MdBlock.Quote -> Row(modifier = Modifier.height(IntrinsicSize.Min)) {
            // The Row measured at IntrinsicSize.Min gives fillMaxHeight a bounded height, so the
            // 3dp bar is exactly as tall as the quoted blocks.
            Box(
                modifier = Modifier.width(3.dp).fillMaxHeight()
                    .background(MikaTheme.colors.hair, RoundedCornerShape(2.dp)),
            )
            // Quoted text is drawn in ink2. Raising the depth changes the bullet glyph of any list
            // nested inside the quote.
            Blocks(
                blocks = b.blocks,
                style = style.copy(color = MikaTheme.colors.ink2),
                modifier = Modifier.padding(start = 10.dp),
                depth = depth + 1,
            )
        }
        is MdBlock.ListBlock -> Column(verticalArrangement = Arrangement.spacedBy(if (b.tight) 3.dp else 8.dp)) {
            // A tight list uses 3dp both between items and between the blocks inside one item. A
            // loose list uses 8dp for both.
            b.items.forEachIndexed { i, item ->
                Row(verticalAlignment = Alignment.Top) {
                    // An ordered list numbers from start plus the index, so start 3 gives 3., 4.,
                    // 5. An unordered list alternates by depth: • at 0, ◦ at 1, • at 2.
                    val marker = if (b.start != null) "${b.start!! + i}." else if (depth % 2 == 0) "•" else "◦"
                    // The 18dp minimum width keeps item text aligned for short markers. A wider
                    // marker, such as 100., pushes the text further right.
                    Text(
                        text = marker,
                        style = style.copy(color = MikaTheme.colors.ink2),
                        modifier = Modifier.widthIn(min = 18.dp).padding(end = 6.dp),
                    )
                    Blocks(blocks = item, style = style, depth = depth + 1, gap = if (b.tight) 3 else 8)
                }
            }
        }
        is MdBlock.Table -> TableBlock(b, style)
        // A thematic break is a 0.5dp hair line with 4dp of space above and below.
        MdBlock.Rule -> Box(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).height(0.5.dp)
                .background(MikaTheme.colors.hair),
        )
    }
}

/** GFM 表：hair 边框 + fill 表头底，按内容自适应列宽、可横滑超宽表。 */
@Composable
private fun TableBlock(t: MdBlock.Table, style: TextStyle) {
    // The header sets the column count, and a table with an empty header draws nothing.
    val cols = t.header.size
    if (cols == 0) return
    val cellStyle = style.copy(fontSize = 13.5.sp, lineHeight = 19.sp)
    val rows = listOf(t.header) + t.rows
    Box(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        contentAlignment = Alignment.TopStart,
    ) {
        // 自定义 Layout 自算等宽高：每列取内容最大自然宽（夹在 48..240dp），每行取最高单元格。
        val measurePolicy = remember(cols) {
            // The incoming constraints are ignored because the scroll parent allows any width.
            // Children arrive in row-major order, so child i sits in column i % cols and row i /
            // cols.
            MeasurePolicy { measurables, _ ->
                val maxColPx = 240.dp.roundToPx()
                val minColPx = 48.dp.roundToPx()
                val colWidths = IntArray(cols)
                measurables.forEachIndexed { i, m ->
                    val col = i % cols
                    // Each cell's natural width is clamped before the column maximum is taken. For
                    // example, cells of 30dp and 300dp become 48 and 240, so the column is 240dp
                    // wide.
                    val nat = m.maxIntrinsicWidth(Int.MAX_VALUE).coerceIn(minColPx, maxColPx)
                    colWidths[col] = max(colWidths[col], nat)
                }
                // Heights are measured at the final column widths, so text that wraps in a clamped
                // column still gets its full height.
                val rowHeights = measurables.chunked(cols).map { row ->
                    row.withIndex().maxOf { (i, m) -> m.minIntrinsicHeight(colWidths[i]) }
                }
                // Fixed constraints make every cell fill its exact row and column slot, so the
                // 0.5dp cell borders line up as a grid.
                val placeables = measurables.mapIndexed { i, m ->
                    m.measure(Constraints.fixed(colWidths[i % cols], rowHeights[i / cols]))
                }
                // The table's size is the sum of the column widths by the sum of the row heights.
                // x grows across each row and y grows row by row.
                layout(colWidths.sum(), rowHeights.sum()) {
                    var y = 0
                    placeables.chunked(cols).forEachIndexed { r, row ->
                        var x = 0
                        row.forEachIndexed { col, p ->
                            p.place(x, y)
                            x += colWidths[col]
                        }
                        y += rowHeights[r]
                    }
                }
            }
        }
        // The outer rounded border frames the cells, and each cell also draws its own hair border.
        // Row 0 is the header and gets the fill background and SemiBold text.
        Layout(
            modifier = Modifier.border(0.5.dp, MikaTheme.colors.hair, RoundedCornerShape(2.dp)),
            measurePolicy = measurePolicy,
            content = {
                rows.forEachIndexed { r, row ->
                    row.forEach { cell ->
                        Box(
                            modifier = Modifier
                                .border(0.5.dp, MikaTheme.colors.hair)
                                .then(if (r == 0) Modifier.background(MikaTheme.colors.fill) else Modifier)
                                .padding(horizontal = 9.dp, vertical = 6.dp),
                        ) {
                            Text(
                                text = cell,
                                style = if (r == 0) cellStyle.copy(fontWeight = FontWeight.SemiBold)
                                else cellStyle,
                            )
                        }
                    }
                }
            },
        )
    }
}
