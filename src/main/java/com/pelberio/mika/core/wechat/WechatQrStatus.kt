package com.pelberio.mika.core.wechat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One poll of a QR login: its [status] word and, once confirmed, the bot's token and base URL. */
@Serializable
data class WechatQrStatus(
    val ret: Int = 0,
    val errmsg: String? = null,
    val status: String? = null,
    @SerialName("bot_token") val botToken: String? = null,
    @SerialName("baseurl") val baseUrl: String? = null,
    @SerialName("ilink_bot_id") val botId: String? = null,
    @SerialName("ilink_user_id") val userId: String? = null,
)
