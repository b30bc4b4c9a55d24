package com.pelberio.mika.core.wechat

import kotlinx.serialization.Serializable

/** The body of getupdates. */
@Suppress("ConstructorParameterNaming")
@Serializable
internal data class UpdatesRequest(
    val get_updates_buf: String,
    val base_info: WechatBaseInfo,
)
