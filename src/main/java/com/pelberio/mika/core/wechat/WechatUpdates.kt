package com.pelberio.mika.core.wechat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** New messages since the last cursor, and the cursor to ask with next. */
@Serializable
data class WechatUpdates(
    val ret: Int = 0,
    val errmsg: String? = null,
    val msgs: List<WechatMessage> = emptyList(),
    @SerialName("get_updates_buf") val cursor: String = "",
)
