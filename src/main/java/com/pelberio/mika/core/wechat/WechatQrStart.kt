package com.pelberio.mika.core.wechat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The start of a QR login: the code to poll with and the content to show as a QR image. */
@Serializable
data class WechatQrStart(
    val ret: Int = 0,
    val errmsg: String? = null,
    val qrcode: String? = null,
    @SerialName("qrcode_img_content") val qrContent: String? = null,
)
