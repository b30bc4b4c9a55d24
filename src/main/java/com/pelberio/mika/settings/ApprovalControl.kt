package com.pelberio.mika.settings

/** What the settings page changes about approvals; the value itself is observed on [ApprovalStore.autonomous]. */
class ApprovalControl(private val store: ApprovalStore) {
    fun setAutonomous(on: Boolean) = store.setAutonomous(on)
}
