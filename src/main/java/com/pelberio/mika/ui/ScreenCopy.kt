package com.pelberio.mika.ui

import com.pelberio.mika.core.userscreen.UserScreenMessage

/** 带屏幕附件的消息的展示文字。 */
object ScreenCopy {
    /** The message's own words, without the attached screen block. */
    fun plain(text: String): String = UserScreenMessage.parse(text).words
}
