package com.pelberio.mika.core.oauth

/** A device-flow challenge (RFC 8628): the code the user confirms at [verificationUri]. */
data class DeviceChallenge(
    val userCode: String,
    val verificationUri: String,
    val verificationUriComplete: String?,
    val expiresInSec: Long,
    val intervalSec: Long = 5,
)
