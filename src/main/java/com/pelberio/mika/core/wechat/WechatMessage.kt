/*
 * Holds one chat message decoded from JSON, with every field defaulted so absent keys become null,
 * zero or empty; userText then extracts the readable text of a user message.
 */
package com.pelberio.mika.core.wechat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WechatMessage(
    @SerialName("message_id")
    @Serializable(with = FlexibleStringSerializer::class)
    val messageId: String? = null,
    @SerialName("from_user_id") val fromUserId: String? = null,
    @SerialName("to_user_id") val toUserId: String? = null,
    @SerialName("client_id") val clientId: String? = null,
    @SerialName("create_time_ms") val createTimeMs: Long = 0L,
    @SerialName("message_type") val messageType: Int = 0,
    @SerialName("message_state") val messageState: Int = 0,
    @SerialName("item_list") val items: List<WechatItem> = emptyList(),
    @SerialName("context_token") val contextToken: String? = null,
) {
    // Text of the first text item of a type-1 message with an id and a sender, or null.
    fun userText(): String? {
        // Blank ids or senders count as absent, so such messages yield null even when they carry
        // text.
        if (messageType != 1 || messageId.isNullOrBlank() || fromUserId.isNullOrBlank()) return null
        val text = items.firstOrNull { it.type == 1 }?.textItem?.text
        // Only the first type-1 item is checked; if its text is blank, null is returned and later
        // text items are ignored.
        return text?.takeIf { it.isNotBlank() }
    }
}
