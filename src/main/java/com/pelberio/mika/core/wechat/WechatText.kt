package com.pelberio.mika.core.wechat

import kotlinx.serialization.Serializable

/** The text of a text item. */
@Serializable
data class WechatText(val text: String? = null)
