/*
 * Builds the themed page background, solid card surfaces and a frosted glass bar for Compose
 * screens. Solid cards stack an optional shadow, a surface fill and a thin edge, and GroupCard and
 * StateCard build on MikaCard. The glass effect needs one GlassBackdrop shared by two parts:
 * glassSource records the content it modifies into the backdrop's layer and stores that content's
 * root position, then GlassBar redraws the layer, shifted by the position difference, under a
 * blur. Below API 31, rememberGlassBackdrop returns null, glassSource leaves the modifier
 * unchanged and GlassBar paints a solid surface instead.
 */
package com.pelberio.mika.ui.components

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.dp
import com.pelberio.mika.ui.theme.MikaColors
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaSize
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

// 界面骨架：背景、卡片、玻璃层。
// 透明效果用真 GPU 模糊：背景画进离屏 layer，需要「透过」的面把它模糊一次画回来。
// 模糊仅 API 31+ 可用；老系统自动降级为实色，界面结构不变。

/** 当前设备能否用真模糊（透明 / 磨砂所需）。 */
val glassBlurSupported: Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

/**
 * Shared by every glass bar; Clamp repeats edge pixels so the blur does not fade toward
 * transparency at the bar's borders.
 */
private val GlassBlur = BlurEffect(radiusX = 30f, radiusY = 30f, edgeTreatment = TileMode.Clamp)

/** 页面底色（随主题）。 */
@Composable
fun PageBackground(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // The caller's modifier comes first in the chain, so any padding it carries shrinks the
    // colored area.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MikaTheme.colors.bg),
        content = content,
    )
}

/**
 * 实体卡面：微阴影 + 面色 + 0.5dp 硬边。
 */
fun Modifier.cardSurface(colors: MikaColors, shape: Shape = MikaShapes.card): Modifier {
    // The theme's shadow alpha only decides whether a shadow is drawn at all; the ambient and spot
    // alphas below replace it.
    val withShadow = if (colors.cardShadow.alpha > 0f) {
        shadow(
            elevation = 6.dp,
            shape = shape,
            clip = false,
            ambientColor = colors.cardShadow.copy(alpha = 0.45f),
            spotColor = colors.cardShadow.copy(alpha = 0.16f),
        )
    } else {
        this
    }
    // Shadow, fill and border all use the same shape, so their corners line up, and the border is
    // drawn over the fill.
    return withShadow
        .background(colors.surface, shape)
        .border(0.5.dp, colors.edge, shape)
}

/** 浮动层投影：不裁剪内容的独立阴影。 */
fun Modifier.floatShadow(colors: MikaColors, shape: Shape): Modifier = shadow(
    elevation = 14.dp,
    shape = shape,
    clip = false,
    ambientColor = colors.floatShadow.copy(alpha = 0.3f),
    spotColor = colors.floatShadow.copy(alpha = 0.35f),
)

/** 实体卡基座：圆角卡面，子项（行/分隔线）由调用方放入 content。 */
@Composable
fun MikaCard(
    modifier: Modifier = Modifier,
    shape: Shape = MikaShapes.card,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The clip comes after cardSurface, so the shadow stays visible outside it while child rows
    // and dividers are cut to the rounded corners.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .cardSurface(MikaTheme.colors, shape)
            .clip(shape),
        content = content,
    )
}

/** 分组卡：底部留 12dp 间距的实体卡，行由调用方填充。 */
@Composable
fun GroupCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The padding sits on the caller's modifier ahead of the card surface, so the 12dp becomes
    // spacing below the card rather than space inside it.
    MikaCard(modifier = modifier.padding(bottom = 12.dp), content = content)
}

/**
 * 带图标的信息卡：图标徽章 + 标题 + 副文，可挂尾部操作。
 */
@Composable
fun StateCard(
    icon: ImageVector,
    title: String,
    subtitle: String? = null,
    tone: TileTone = TileTone.Neutral,
    modifier: Modifier = Modifier,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    val c = MikaTheme.colors
    MikaCard(modifier = modifier.padding(bottom = 12.dp)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The tone is destructured into the badge background and the icon tint.
            val (bg, fg) = tone.colors(c)
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .background(bg, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = fg)
            }
            // The weight takes all leftover width, which keeps the trailing content pushed to the
            // end of the row.
            Column(Modifier.weight(1f)) {
                Text(title, color = c.ink, style = MikaType.bodyStrong)
                // A null or empty subtitle skips the second line, so the card shows only the
                // title.
                if (!subtitle.isNullOrEmpty()) {
                    Text(subtitle, color = c.ink3, style = MikaType.caption)
                }
            }
            trailing()
        }
    }
}

/** 记住一个玻璃背景录制层；设备不支持模糊时返回 null。 */
@Composable
fun rememberGlassBackdrop(): GlassBackdrop? {
    // glassBlurSupported is a fixed value, so this early return never changes which composables
    // run from one recomposition to the next.
    if (!glassBlurSupported) return null
    val layer = rememberGraphicsLayer()
    // Keyed on the layer, so the same backdrop object survives recomposition and keeps the origin
    // written by glassSource.
    return remember(layer) { GlassBackdrop(layer) }
}

/**
 * 玻璃源：把所修饰的内容录进 backdrop 的 layer 并照常绘制，同时记下其在根布局中的位置。
 * backdrop 为 null（设备不支持）时原样返回。
 */
fun Modifier.glassSource(backdrop: GlassBackdrop?): Modifier = if (backdrop == null) {
    this
} else {
    // The origin is refreshed on each placement, and GlassBar reads it at draw time.
    this.onGloballyPositioned { backdrop.origin = it.positionInRoot() }
        .drawWithContent {
            // 把界面录进 layer，再绘制出来。
            backdrop.layer.record { this@drawWithContent.drawContent() }
            // Drawing the recorded layer back keeps the source visible as usual while glass bars
            // reuse the same recording.
            drawLayer(backdrop.layer)
        }
}

/**
 * 玻璃面：半透明面色保证可读，真模糊取自 glassSource 录下的 layer。
 * 设备不支持时 backdrop 为 null，退回实体底。
 */
@Composable
fun GlassBar(
    modifier: Modifier = Modifier,
    backdrop: GlassBackdrop? = null,
    shape: Shape = MikaShapes.pill,
    content: @Composable RowScope.() -> Unit,
) {
    val c = MikaTheme.colors
    // Holds this bar's own root position and is updated only when a backdrop exists.
    var origin by remember { mutableStateOf(Offset.Zero) }
    Box(
        modifier = modifier
            .floatShadow(c, shape)
            .clip(shape)
            .then(
                if (backdrop != null) {
                    Modifier.onGloballyPositioned { origin = it.positionInRoot() }
                } else {
                    Modifier
                },
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // As the Box's first child, the blurred copy is drawn beneath the tinted row.
        if (backdrop != null) {
            // 按玻璃面与录制源在根布局中的位置差平移后画入 layer，再经 GlassBlur 模糊。
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .graphicsLayer { renderEffect = GlassBlur; clip = true }
                    .drawBehind {
                        // For example, a source at (0, 0) and a bar at (0, 700) give a delta of
                        // (0, -700), which shifts the recording up so the part behind the bar
                        // lines up with it.
                        val delta = backdrop.origin - origin
                        translate(delta.x, delta.y) { drawLayer(backdrop.layer) }
                    },
            )
        }
        // 有模糊时用玻璃色作色罩，无模糊（backdrop 为 null）时退回实体面色。
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(if (backdrop != null) c.glass else c.surface)
                .border(0.5.dp, c.glassEdge, shape)
                .heightIn(min = MikaSize.composer)
                .padding(6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            content = content,
        )
    }
}
