package com.pelberio.mika.core.cap.sandbox

import kotlinx.serialization.json.JsonObject

/** Answers the phone commands a sandbox script sends back (`phone_tap`, `phone_dump`…). */
fun interface PhoneCommandHandler {
    suspend fun call(command: String, args: JsonObject): JsonObject
}
