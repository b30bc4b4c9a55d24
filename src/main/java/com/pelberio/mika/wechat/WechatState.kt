/*
 * Serializable WeChat state in which every field has a default, giving a disabled state with an
 * empty cursor, empty mappings and an empty pending list.
 */
package com.pelberio.mika.wechat

import kotlinx.serialization.Serializable

@Serializable
data class WechatState(
  val enabled: Boolean = false,
  val cursor: String = "",
  val threads: Map<String, String> = emptyMap(),
  val contextTokens: Map<String, String> = emptyMap(),
  val pending: List<PendingWechatMessage> = emptyList(),
)
