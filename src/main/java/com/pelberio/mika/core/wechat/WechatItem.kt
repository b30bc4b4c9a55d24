/*
 * Models one serialized item as an integer type plus an optional text_item payload, each falling
 * back to its default when the key is absent.
 */
package com.pelberio.mika.core.wechat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WechatItem(
    val type: Int = 0,
    @SerialName("text_item")
    val textItem: WechatText? = null,
)
