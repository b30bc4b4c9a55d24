package com.pelberio.mika.core.cap.web.cdp

import com.pelberio.mika.core.cap.web.EvalJs
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * Runs read scripts on a page over [session]: the script is the body of an async function of
 * `args`, its return value comes back as JSON. The page's own globals are left as they were.
 */
class ReadScriptRunner(val session: CdpSession) {
    suspend fun run(script: String, args: JsonObject, timeoutMs: Long): EvalJs {
        val expression = "(async (args) => {\n$script\n})($args)"
        val r = try {
            session.send("Runtime.evaluate", buildJsonObject {
                put("expression", expression)
                put("returnByValue", true)
                put("awaitPromise", true)
                put("userGesture", false)
                put("timeout", timeoutMs.toDouble())
            }, timeoutMs + 1_000)
        } catch (e: CdpTimeoutException) {
            return EvalJs.Failed("script_timeout", "The script did not finish within ${timeoutMs / 1000} s.")
        } catch (e: CdpException) {
            return EvalJs.Failed("script_error", e.message ?: "error")
        }
        (r["exceptionDetails"] as? JsonObject)?.let { d ->
            val text = ((d["exception"] as? JsonObject)?.get("description") as? JsonPrimitive)?.contentOrNull
                ?: (d["text"] as? JsonPrimitive)?.contentOrNull ?: "the script threw"
            return EvalJs.Failed("script_error", text.take(MAX_ERROR))
        }
        val value = (r["result"] as? JsonObject)?.get("value") ?: JsonNull
        val shown = value.toString()
        return if (shown.length > MAX_VALUE) EvalJs.Ok(JsonPrimitive(shown.take(MAX_VALUE)), truncated = true)
        else EvalJs.Ok(value)
    }

    private companion object {
        const val MAX_VALUE = 20_000
        const val MAX_ERROR = 1_000
    }
}
