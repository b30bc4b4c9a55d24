/*
 * Decodes a favicon file into a Compose image, or null.
 */
package com.pelberio.mika.ui

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File

/** 解码一张 favicon 文件为可绘制图标；损坏 / 不可读则无图标。 */
suspend fun decodeSiteIcon(file: File): ImageBitmap? = runCatching {
    // Undecodable data gives null, and runCatching also maps thrown errors to null.
    BitmapFactory.decodeFile(file.path)?.asImageBitmap()
}.getOrNull()
