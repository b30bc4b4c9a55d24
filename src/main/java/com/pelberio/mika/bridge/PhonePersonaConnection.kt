/*
 * Keeps the "connection" object stored by PhoneBridgeVault as a JSON string in a process-wide
 * StateFlow. refresh rereads it and falls back to "{}" on any failure, while accept writes the
 * vault first and then publishes the value. The other methods check or use the stored pairing and
 * persona fields.
 */
package com.pelberio.mika.bridge

import android.content.Context
import android.content.Intent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

object PhonePersonaConnection {
    private val state = MutableStateFlow("{}")

    fun observe(context: Context): StateFlow<String> {
        // Refreshing first gives each new observer the current stored value.
        refresh(context)
        return state
    }

    fun refresh(context: Context) {
        // A read exception or a missing "connection" key publishes "{}".
        state.value = runCatching {
            PhoneBridgeVault(context).read().optJSONObject("connection")?.toString() ?: "{}"
        }.getOrDefault("{}")
    }

    fun accept(context: Context, value: JSONObject) {
        // Stores a copy parsed from the string, so later edits to the caller's object don't reach
        // the saved one.
        PhoneBridgeVault(context).update { it.put("connection", JSONObject(value.toString())) }
        state.value = value.toString()
    }

    fun acceptForDevice(context: Context, deviceId: String, value: JSONObject) {
        val current = PhoneBridgeVault(context).read()
        // Updates meant for any other device id are dropped.
        if (current.optString("device_id") == deviceId) accept(context, value)
    }

    /**
     * True when the saved task for this conversation matches the current pairing
     * (device and server) and the connected persona and generation.
     */
    fun ownsConversation(context: Context, conversation: String): Boolean {
        val saved = PhoneBridgeVault(context).read()
        val connection = saved.optJSONObject("connection") ?: return false
        val task = saved.optJSONObject("task_roles")?.optJSONObject(conversation) ?: return false
        // Requiring a non-blank device id stops a task and vault that both lack one from matching
        // on two empty strings.
        return saved.optBoolean("enabled") &&
            saved.optString("device_id").isNotBlank() &&
            task.optString("_device_id") == saved.optString("device_id") &&
            task.optString("_server_url") == saved.optString("url") &&
            connection.optString("state") == "connected" &&
            task.optString("persona_id") == connection.optString("persona_id") &&
            task.optLong("generation") == connection.optLong("generation")
    }

    fun openIntent(context: Context): Intent {
        val connection = runCatching {
            PhoneBridgeVault(context).read().optJSONObject("connection")
        }.getOrNull()
        return Intent()
            .setClassName(context.packageName, "cn.ka587.xingling.MainActivity")
            .addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK,
            )
            .putExtra("native_tab", "chat")
            .apply {
                // Persona extras are added only for a non-blank id, though the name may still be
                // empty.
                val personaId = connection?.optString("persona_id").orEmpty()
                if (personaId.isNotBlank()) {
                    putExtra("native_persona_id", personaId)
                    putExtra("native_persona_name", connection?.optString("persona_name").orEmpty())
                }
            }
    }
}
