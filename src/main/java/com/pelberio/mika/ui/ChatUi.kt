package com.pelberio.mika.ui

import com.pelberio.mika.core.agent.QuoteMessage
import com.pelberio.mika.settings.Problem
import com.pelberio.mika.takeover.Takeover

/**
 * 聊天 UI 的全部状态。
 */
data class ChatUi(
    val conversationId: String? = null,
    val exchanges: List<Exchange> = emptyList(),
    /** 安全检查单；null 表示无。 */
    val blocked: List<Problem>? = null,
    val pip: PipUi = PipUi(),
    val composer: ComposerMode = ComposerMode.Idle,
    /** 接管所处阶段。 */
    val takeoverStage: Takeover.Stage = Takeover.Stage.None,
    val attachEnabled: Boolean = false,
    val attachments: List<PendingAttachment> = emptyList(),
    /** 附件解析中。*/
    val importing: Boolean = false,
    /** 溢出被拒的文件清单。*/
    val rejectedAttachments: List<String> = emptyList(),
    /** 超上限被拒条数，0=无。*/
    val overLimit: Int = 0,
    /** 待发引用。 */
    val quote: QuoteMessage.Quote? = null,
) {
    /** 手机是否正被 agent 操作：画中画可见且运行中，末条 exchange 处于 Working。*/
    val operatingPhone: Boolean
        get() = pip.visible && pip.mode == PipMode.Running &&
            exchanges.lastOrNull()?.status == ExchangeStatus.Working
}
