package com.pelberio.mika.core.action

/** Whether the run acts on its own or asks the user before irreversible steps. */
interface ApprovalSettings {
    fun autonomous(): Boolean

    companion object {
        /** Always ask. */
        val ASK: ApprovalSettings = object : ApprovalSettings {
            override fun autonomous() = false
        }
    }
}
