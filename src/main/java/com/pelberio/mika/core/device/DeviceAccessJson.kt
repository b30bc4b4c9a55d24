/*
 * Turns a device-access result into a JSON object. The status and three flags always appear, while
 * credential kinds appear only when set, and device state is nested under "device" only when
 * present.
 */
package com.pelberio.mika.core.device

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

internal fun DeviceAccessResult.toJson(): JsonObject = buildJsonObject {
    put("status", status)
    put("enabled", enabled)
    put("credential_configured", credentialConfigured)
    put("attempt_blocked", attemptBlocked)
    // Kinds are written as lowercased enum names, so Pin becomes "pin". Null kinds are left out
    // rather than written as JSON null.
    storedKind?.let { put("stored_kind", it.name.lowercase()) }
    detectedKind?.let { put("detected_kind", it.name.lowercase()) }
    // Only a kind mismatch adds a human-readable message.
    if (status == "credential_kind_mismatch") {
        put("message", "Re-enter the credential on the phone using the current lock-screen method (PIN or password).")
    }
    state?.let { state ->
        putJsonObject("device") {
            put("interactive", state.interactive)
            put("keyguard_showing", state.keyguardShowing)
            put("device_locked", state.deviceLocked)
            put("secure", state.secure)
            put("helper_available", state.helperAvailable)
            put("user_unlocked", state.userUnlocked)
            put("ready", state.ready)
        }
    }
}
