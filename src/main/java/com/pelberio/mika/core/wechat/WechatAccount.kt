package com.pelberio.mika.core.wechat

import kotlinx.serialization.Serializable

/** A bound bot account: its token, the base URL its calls go to, and the owner whose messages it takes. */
@Serializable
data class WechatAccount(
    val token: String,
    val baseUrl: String,
    val ownerId: String,
    val botId: String? = null,
) {
    override fun toString(): String = "WechatAccount($baseUrl, $ownerId, redacted)"
}
