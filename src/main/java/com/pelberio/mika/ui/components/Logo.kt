/*
 * Shows the bundled logo drawable as a square image of the given size, clipped to rounded corners
 * and given no content description.
 */
package com.pelberio.mika.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import com.pelberio.mika.R
import androidx.compose.ui.unit.Dp

/**
 * 米咔 logo 图标：加载打包进 APK 的 logo 图片资源，按给定尺寸显示并裁成圆角。
 * 圆角默认取尺寸的 0.28 倍。
 */
@Composable
fun MikaLogo(
    size: Dp,
    modifier: Modifier = Modifier,
    corner: Dp = size * 0.28f,
) {
    val context = LocalContext.current
    context.applicationInfo
    // Size is set before clip, so the rounded shape follows the requested square; Crop fills that
    // square, trimming a drawable of another aspect ratio instead of shrinking it. With the
    // default corner, a 50 dp logo gets 14 dp corners.
    Image(
        // logo 图片资源 id
        painter = painterResource(id = R.drawable.mika_launcher_art),
        contentDescription = null,
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(corner)),
        contentScale = ContentScale.Crop,
    )
}
