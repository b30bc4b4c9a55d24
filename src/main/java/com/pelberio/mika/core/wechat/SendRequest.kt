package com.pelberio.mika.core.wechat

import kotlinx.serialization.Serializable

/** The body of sendmessage. */
@Suppress("ConstructorParameterNaming")
@Serializable
internal data class SendRequest(
    val msg: WechatMessage,
    val base_info: WechatBaseInfo,
)
