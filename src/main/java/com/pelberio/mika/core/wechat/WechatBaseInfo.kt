/*
 * Serialized as a channel_version object inside each account request body.
 */
package com.pelberio.mika.core.wechat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WechatBaseInfo(@SerialName("channel_version") val channelVersion: String)
