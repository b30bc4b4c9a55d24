package com.pelberio.mika.core.remote

/**
 * Coarse remote-access activity: how many clients were seen recently, never
 * *who*. [recentClients] counts distinct clients (source address plus the
 * optional client name) seen in the last ten minutes.
 */
data class RemoteActivity(
    val recentClients: Int = 0,
    val lastRequestAtMs: Long? = null,
)
