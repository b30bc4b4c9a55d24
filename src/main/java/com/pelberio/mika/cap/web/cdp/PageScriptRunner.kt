package com.pelberio.mika.cap.web.cdp

import com.pelberio.mika.core.cap.web.ScriptBridge
import com.pelberio.mika.core.cap.web.ScriptRun
import com.pelberio.mika.core.cap.web.cdp.CdpException
import com.pelberio.mika.core.cap.web.cdp.CdpSession
import com.pelberio.mika.core.cap.web.cdp.CdpTimeoutException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * Runs a page script over DevTools: the code is the body of an async function with `mika.call(name,
 * args)` wired to [ScriptBridge] and `console.log` collected. [hook] runs before the script and
 * before each bridge call (it throws to stop the run, e.g. when a dialog opened).
 */
class PageScriptRunner(private val session: CdpSession, private val hook: () -> Unit) {
    suspend fun run(code: String, timeoutMs: Long, bridge: ScriptBridge?): ScriptRun {
        hook()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        try {
            if (bridge != null) {
                session.send("Runtime.addBinding", buildJsonObject { put("name", BINDING) })
                scope.launch {
                    session.events.filter { it.method == "Runtime.bindingCalled" }.collect { e ->
                        if ((e.params["name"] as? JsonPrimitive)?.contentOrNull != BINDING) return@collect
                        val payload = (e.params["payload"] as? JsonPrimitive)?.contentOrNull ?: return@collect
                        val o = runCatching { Json.parseToJsonElement(payload) as? JsonObject }.getOrNull() ?: return@collect
                        val id = (o["id"] as? JsonPrimitive)?.contentOrNull ?: return@collect
                        val reply: JsonElement = try {
                            hook()
                            buildJsonObject {
                                put("ok", bridge.call((o["name"] as? JsonPrimitive)?.contentOrNull.orEmpty(), o["args"] as? JsonObject ?: JsonObject(emptyMap())))
                            }
                        } catch (c: CancellationException) {
                            throw c
                        } catch (t: Throwable) {
                            buildJsonObject { put("error", t.message ?: t.javaClass.simpleName) }
                        }
                        runCatching {
                            session.send("Runtime.evaluate", buildJsonObject {
                                put("expression", "window.__mikaAnswer&&window.__mikaAnswer(${JsonPrimitive(id)},$reply)")
                            })
                        }
                    }
                }
            }
            val expression = """
(async () => {
  const __logs = [];
  const __log = console.log;
  console.log = (...a) => { __logs.push(a.map(String).join(' ')); __log.apply(console, a); };
  const __waits = {};
  let __n = 0;
  window.__mikaAnswer = (id, r) => { const w = __waits[id]; if (!w) return; delete __waits[id]; if ('error' in r) w.reject(new Error(r.error)); else w.resolve(r.ok); };
  const mika = { call: (name, args) => new Promise((resolve, reject) => {
    if (typeof window.$BINDING !== 'function') { reject(new Error('no bridge')); return; }
    const id = String(++__n); __waits[id] = { resolve, reject };
    window.$BINDING(JSON.stringify({ id, name, args: args || {} }));
  }) };
  try {
    const value = await (async () => {
$code
    })();
    return { value: value === undefined ? null : value, logs: __logs };
  } finally { console.log = __log; }
})()
""".trimIndent()
            val r = try {
                session.send("Runtime.evaluate", buildJsonObject {
                    put("expression", expression)
                    put("returnByValue", true)
                    put("awaitPromise", true)
                    put("userGesture", true)
                    put("timeout", timeoutMs.toDouble())
                }, timeoutMs + 1_000)
            } catch (e: CdpTimeoutException) {
                return ScriptRun.Failed("script_timeout", "The script did not finish within ${timeoutMs / 1000} s.")
            } catch (e: CdpException) {
                return ScriptRun.Failed("script_error", e.message ?: "error")
            }
            (r["exceptionDetails"] as? JsonObject)?.let { d ->
                val text = ((d["exception"] as? JsonObject)?.get("description") as? JsonPrimitive)?.contentOrNull
                    ?: (d["text"] as? JsonPrimitive)?.contentOrNull ?: "the script threw"
                return ScriptRun.Failed("script_error", text.take(MAX_ERROR))
            }
            val out = (r["result"] as? JsonObject)?.get("value") as? JsonObject
            val logs = (out?.get("logs") as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            return ScriptRun.Ok(out?.get("value") ?: JsonNull, logs)
        } finally {
            scope.cancel()
        }
    }

    private companion object {
        const val BINDING = "__mikaCall"
        const val MAX_ERROR = 1_000
    }
}
