package com.pelberio.mika.ui

import androidx.compose.ui.graphics.ImageBitmap
import com.pelberio.mika.core.userscreen.UserScreen

/** A user screen being shown, with its thumbnail if one has been rendered. */
class ShownScreen(val screen: UserScreen, val thumb: ImageBitmap?)
