package com.pelberio.mika.core.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The gateway's answer to a pairing: the device token, and the /mcp URL clients reach the phone at. */
@Serializable
data class PairResponse(
    @SerialName("device_token") val deviceToken: String,
    @SerialName("mcp_url") val mcpUrl: String,
)
