package com.pelberio.mika.capsule

import androidx.compose.ui.graphics.ImageBitmap
import com.pelberio.mika.core.userscreen.CapturedScreen

// 一张待发的屏幕图：截屏数据 + 可选的缩略图。
data class PendingScreen(
    val shot: CapturedScreen,
    val thumb: ImageBitmap?,
)
