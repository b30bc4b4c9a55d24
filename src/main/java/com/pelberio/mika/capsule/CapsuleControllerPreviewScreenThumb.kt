/*
 * Turns a captured screen into an ImageBitmap thumbnail via screenThumbnail; a shot without JPEG
 * bytes yields null.
 */
package com.pelberio.mika.capsule

import androidx.compose.ui.graphics.ImageBitmap
import com.pelberio.mika.core.userscreen.CapturedScreen
import com.pelberio.mika.ui.screenThumbnail

/** 拍到的屏转成缩略图；没有 JPEG 时为 null。 */
internal suspend fun CapsuleController.capsuleControllerPreviewScreenThumb(shot: CapturedScreen): ImageBitmap? {
    return shot.jpeg?.let { screenThumbnail(it) }
}
