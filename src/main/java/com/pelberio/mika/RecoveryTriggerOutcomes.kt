/*
 * Adapts each TriggerOutcomes callback to the matching static TriggerRuntime call, passing the
 * held app with the key and reason unchanged; the class keeps no state of its own.
 */
package com.pelberio.mika

import com.pelberio.mika.task.TriggerOutcomes
import com.pelberio.mika.task.TriggerRuntime

/** 把恢复过程中的触发结果转交 [TriggerRuntime]。 */
class RecoveryTriggerOutcomes(private val app: MikaApp) : TriggerOutcomes {
    override fun interrupted(key: String, reason: String) = TriggerRuntime.interrupted(app, key, reason)
    override fun delivered(key: String) = TriggerRuntime.delivered(app, key)
    override fun actionFailed(key: String, reason: String) = TriggerRuntime.actionFailed(app, key, reason)
}
