package com.pelberio.mika.core.remote

import kotlinx.serialization.Serializable

/** POST /pair on a relay gateway: the pairing code the user read off the gateway. */
@Serializable
data class PairRequest(val code: String)
