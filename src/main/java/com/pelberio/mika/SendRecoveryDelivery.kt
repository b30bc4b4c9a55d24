/*
 * Posts a recovery delivery as a notification; the channels are ensured before posting, and each
 * call takes a fresh id from nextResultId.
 */
package com.pelberio.mika

import com.pelberio.mika.core.run.ChannelPeer
import com.pelberio.mika.core.run.Delivery
import com.pelberio.mika.core.run.SendOutcome
import com.pelberio.mika.task.TaskService

/**
 * 实际送达一条补发：先确保通知通道存在，再以新的结果 id 发出通知，返回 [SendOutcome]。
 */
fun sendRecoveryDelivery(app: MikaApp, peer: ChannelPeer, delivery: Delivery): SendOutcome {
    TaskService.ensureChannels(app)
    return TaskService.notifyDelivery(app, delivery, TaskService.nextResultId())
}
