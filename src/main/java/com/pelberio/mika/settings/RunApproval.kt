/*
 * Holds this run's approval mode. set can flip autonomy mid-run, while startedAutonomous stays
 * fixed and alone decides whether gate returns null.
 */
package com.pelberio.mika.settings

import com.pelberio.mika.core.action.ApprovalSettings
import com.pelberio.mika.core.gate.ConfirmationGate

/**
 * 本次运行的审批设置：[autonomous] 可在运行中用 [set] 切换；
 * 起始不是自动时，[gate] 给出一个 [ConfirmationGate]。
 */
class RunApproval(startAutonomous: Boolean) : ApprovalSettings {

    val startedAutonomous: Boolean = startAutonomous

    /**
     * Volatile so that a flip made through set is visible to threads calling autonomous().
     */
    @Volatile
    private var auto: Boolean = startAutonomous

    override fun autonomous(): Boolean = auto

    /** 切自动（plan 气泡点「允许这次任务」时）。 */
    fun set(autonomous: Boolean) { auto = autonomous }

    /** 起始即自动时不需要确认网关，返回 null；否则新建一个。 */
    fun gate(): ConfirmationGate? = if (startedAutonomous) null else ConfirmationGate()
}
