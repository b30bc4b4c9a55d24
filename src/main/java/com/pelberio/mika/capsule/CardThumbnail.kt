package com.pelberio.mika.capsule

import androidx.compose.ui.graphics.ImageBitmap
import com.pelberio.mika.core.userscreen.CapturedScreen
import com.pelberio.mika.ui.screenThumbnail

/** A screen shot's thumbnail, off its JPEG — null when it has none. */
internal fun cardThumbnail(shot: CapturedScreen): ImageBitmap? = shot.jpeg?.screenThumbnail()
