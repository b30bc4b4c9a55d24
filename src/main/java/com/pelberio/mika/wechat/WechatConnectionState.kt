/*
 * Models the WeChat channel's connection as one of four fixed states, or a failure that carries
 * its message text.
 */
package com.pelberio.mika.wechat

/** Connection state of the WeChat channel. */
sealed interface WechatConnectionState {
    data object Off : WechatConnectionState
    data object NeedsBinding : WechatConnectionState
    data object Connecting : WechatConnectionState
    data object Connected : WechatConnectionState
    data class Failed(val message: String) : WechatConnectionState
}
