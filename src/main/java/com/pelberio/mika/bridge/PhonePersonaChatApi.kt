/*
 * Bridges to the host app's overlay pages by reflection. Each suspend function looks up a static
 * method by name, passes it a Consumer callback and suspends until that callback fires. current
 * compares the stored bridge status with an expected role, generation and device.
 */
package com.pelberio.mika.bridge

import android.content.Context
import android.graphics.drawable.Drawable
import org.json.JSONObject
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

// Calls into the host app by reflection; falls back to status 503 or no image when it is unavailable.
object PhonePersonaChatApi {
    suspend fun request(persona: String?, method: String?, body: JSONObject?): JSONObject =
        suspendCancellableCoroutine { cont ->
            try {
                // The host may answer later on any thread; the isActive guard skips resuming after
                // cancellation or an earlier resume. A reply that isn't valid JSON becomes
                // {"status":503}.
                val receiver = java.util.function.Consumer<String> { response ->
                    if (cont.isActive) cont.resume(
                        runCatching { JSONObject(response) }.getOrElse { JSONObject().put("status", 503) },
                    )
                }
                // If the host never calls the receiver, the coroutine stays suspended until it is
                // cancelled.
                Class.forName("cn.ka587.xingling.NativePhonePages")
                    .getMethod("overlayRequest", String::class.java, String::class.java, JSONObject::class.java, java.util.function.Consumer::class.java)
                    .invoke(null, persona, method, body, receiver)
            } catch (e: Exception) {
                if (cont.isActive) cont.resume(JSONObject().put("status", 503))
            }
        }

    suspend fun avatar(persona: String?): Drawable? =
        suspendCancellableCoroutine { cont ->
            try {
                // A null image from the host is passed through, so the caller can't tell it apart
                // from a failed lookup.
                val receiver = java.util.function.Consumer<Drawable?> { image -> if (cont.isActive) cont.resume(image) }
                Class.forName("cn.ka587.xingling.NativePhonePages")
                    .getMethod("overlayAvatar", String::class.java, java.util.function.Consumer::class.java)
                    .invoke(null, persona, receiver)
            } catch (e: Exception) {
                if (cont.isActive) cont.resume(null)
            }
        }

    suspend fun userAvatar(): Drawable? =
        suspendCancellableCoroutine { cont ->
            try {
                val receiver = java.util.function.Consumer<Drawable?> { image -> if (cont.isActive) cont.resume(image) }
                // Uses a different host class and passes no persona.
                Class.forName("cn.ka587.xingling.NativeOverlayUserAvatar")
                    .getMethod("load", java.util.function.Consumer::class.java)
                    .invoke(null, receiver)
            } catch (e: Exception) {
                if (cont.isActive) cont.resume(null)
            }
        }

    fun current(context: Context, role: String, generation: Long, device: String): Boolean {
        // An unreadable vault or a missing connection object means not current.
        val status = runCatching { PhoneBridgeVault(context).read() }.getOrNull() ?: return false
        val connection = status.optJSONObject("connection") ?: return false
        // Every field must match. For example, a stored generation of 4 checked against 5 gives
        // false, and a missing generation reads as 0.
        return status.optBoolean("enabled") && status.optString("device_id") == device &&
            connection.optString("state") == "connected" &&
            connection.optString("persona_id") == role &&
            connection.optLong("generation") == generation
    }
}
