/*
 * Adapts the ChatModel interface to a remote bridge. complete checks the lease, then builds a JSON
 * payload from the system prompt, the messages (each part goes through encode) and the tools. It
 * posts that payload once through the transport and maps the reply's parts, stop reason and
 * optional usage back into a ModelReply. Transport failures become ModelError subtypes chosen by
 * HTTP status and error code, and are never retried. forAftermath returns a copy with purpose
 * "aftermath" and a different lease check.
 */
package com.pelberio.mika.core.bridge

import com.pelberio.mika.core.model.Capabilities
import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.ModelError
import com.pelberio.mika.core.model.ModelReply
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.StopReason
import com.pelberio.mika.core.model.ToolSpec
import com.pelberio.mika.core.model.Usage

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class BridgeChatModel(
    override val capabilities: Capabilities,
    override val name: String,
    private val transport: BridgeTransport,
    private val taskId: String,
    private val modelToken: String,
    private val role: ModelRole,
    private val purpose: String = "execution",
    private val checkLease: () -> Unit
) : ChatModel {
    /**
     * Copies every constructor value except purpose and the lease check, so the copy shares the
     * same transport, task id and token.
     */
    fun forAftermath(check: () -> Unit): BridgeChatModel = BridgeChatModel(capabilities, name, transport, taskId, modelToken, role, "aftermath", check)

    override suspend fun complete(system: String, messages: List<Message>, tools: List<ToolSpec>): ModelReply {
        checkLease()
        // A model with purpose "aftermath" only accepts an empty tool list. A non-empty list
        // throws IllegalArgumentException before any network call.
        require(!(purpose == "aftermath" && tools.isNotEmpty())) { "Learning cannot request phone tools" }
        val payload = buildJsonObject {
            // A fresh random id is made for each call, so two calls with identical content still
            // carry distinct ids.
            put("call_id", UUID.randomUUID().toString())
            put("role", role.name)
            put("purpose", purpose)
            put("request", buildJsonObject {
                put("system", system)
                putJsonArray("messages") {
                    messages.forEach { message ->
                        add(buildJsonObject {
                            put("role", message.role.name)
                            putJsonArray("parts") { message.parts.forEach { add(encode(it)) } }
                        })
                    }
                }
                putJsonArray("tools") {
                    tools.forEach { tool ->
                        add(buildJsonObject {
                            put("name", tool.name)
                            put("description", tool.description)
                            // The schema string must parse to a JSON object. Invalid JSON throws
                            // here, before the try below, so it propagates without being converted
                            // to a ModelError.
                            put("input_schema", Json.parseToJsonElement(tool.parametersJsonSchema).jsonObject)
                        })
                    }
                }
            })
        }
        // Calls are never retried automatically: the outcome may already have been acted on.
        val response = try {
            transport.post("/v1/model/tasks/$taskId/complete", modelToken, payload).jsonObject
        } catch (e: CancellationException) {
            throw e
        } catch (e: BridgeHttpError) {
            // The non-JSON check runs before the status switch. A 409 or 503 with a non-JSON body
            // therefore gets this message, not the per-status one, and 413 gets its own
            // oversized-request reason.
            if (e.code == "bridge_non_json_response") {
                val reason = if (e.status == 413) {
                    "手机模型请求过大，网关拒绝接收"
                } else {
                    "手机模型网关返回了非JSON页面"
                }
                throw ModelError.BridgeStopped("$reason (HTTP ${e.status})，已停止且未自动重试；本次结果无法确认，请先查看任务记录，避免重复已执行的动作。")
            }
            // Only 401/403 and 402 map to dedicated error types. Every other status becomes
            // BridgeStopped, and for 409 and 503 the message text is chosen by the error code.
            when (e.status) {
                401, 403 -> throw ModelError.Auth()
                402 -> throw ModelError.QuotaExceeded()
                409 -> throw ModelError.BridgeStopped(
                    when (e.code) {
                        "observation_loop" -> "连续观察未取得进展，任务已安全停止；尚无法确认任务完成，请查看任务记录后再决定是否手动重试。"
                        "billing_runtime_upgrade_required" -> "服务器计费组件需要升级，请联系管理员；手机操作已停止且未自动重试，无需修改服务商或重新配对。"
                        "model_configuration_changed" -> "任务使用的人设或模型配置已变更，已停止且未自动重试；请确认当前配置后重新发起任务。"
                        else -> "手机模型网关拒绝请求 (HTTP 409)，已停止且未自动重试；未切换其他模型。"
                    }
                )
                429 -> throw ModelError.BridgeStopped("当前服务商限流 (HTTP 429)，已停止且未自动重试；请稍后手动重试或检查服务商限制。")
                503 -> throw ModelError.BridgeStopped(
                    if (e.code == "phone_platform_billing_disabled") {
                        "平台手机控制计费尚未开启，请联系管理员开启后重试；手机操作已停止且未自动重试，无需重置手机权限或配对。"
                    } else {
                        "手机模型网关拒绝请求 (HTTP 503)，已停止且未自动重试；未切换其他模型。"
                    },
                )
                else -> throw ModelError.BridgeStopped("手机模型网关拒绝请求 (HTTP ${e.status})，已停止且未自动重试；未切换其他模型。")
            }
        } catch (e: Exception) {
            // Any other failure, including a response body that is not a JSON object, is reported
            // as an uncertain outcome.
            throw ModelError.BridgeStopped("手机模型调用结果不确定，已停止且未自动重试；请先查看任务记录，避免重复已执行的动作。")
        }
        // Checked again after the round trip, so a lease lost while waiting stops the task before
        // the reply is used.
        checkLease()
        return try {
            // Missing keys, wrong element types, an unknown part type or an unknown stopReason
            // name all throw and become BadResponse below. Only usage is optional.
            ModelReply(
                response.getValue("parts").jsonArray.map { raw ->
                    val p = raw.jsonObject
                    when (p.getValue("type").jsonPrimitive.content) {
                        "text" -> Part.Text(p.getValue("text").jsonPrimitive.content)
                        "thinking" -> Part.Thinking(p.getValue("text").jsonPrimitive.content)
                        "tool_call" -> Part.ToolCall(p.getValue("id").jsonPrimitive.content, p.getValue("name").jsonPrimitive.content, p.getValue("arguments").jsonObject.toString())
                        else -> throw IllegalArgumentException("Unsupported bridge part")
                    }
                },
                StopReason.valueOf(response.getValue("stopReason").jsonPrimitive.content),
                reportedUsage(response["usage"])
            )
        } catch (e: Exception) {
            throw ModelError.BadResponse("手机模型网关响应格式无效")
        }
    }

    /**
     * Returns null instead of failing when any count is absent, negative, non-integer or
     * inconsistent, so bad usage data never rejects the reply. Example: input 100 with cached 120
     * gives null, because cached exceeds input.
     */
    private fun reportedUsage(raw: JsonElement?): Usage? {
        val usage = raw as? JsonObject ?: return null
        val input = reportedUsageCount(usage, "input_tokens") ?: return null
        val output = reportedUsageCount(usage, "output_tokens") ?: return null
        val cached = reportedUsageCount(usage, "cached_tokens") ?: return null
        // reasoning_tokens alone may be absent or JSON null, and then counts as 0. If it is
        // present, it must be a valid count or the whole usage is null.
        val reasoning = if (usage["reasoning_tokens"] == null || usage["reasoning_tokens"] is JsonNull) 0
        else reportedUsageCount(usage, "reasoning_tokens") ?: return null
        if (cached > input || reasoning > output) return null
        return Usage(input, output, cached, reasoning)
    }

    private fun reportedUsageCount(usage: JsonObject, name: String): Int? =
        (usage[name] as? JsonPrimitive)?.intOrNull?.takeIf { it >= 0 }

    /**
     * The outbound counterpart of the reply parsing in complete, also covering image and
     * tool_result parts. A ToolCall whose argsJson is not a JSON object throws here, before the
     * request is sent.
     */
    private fun encode(part: Part) = buildJsonObject {
        when (part) {
            is Part.Text -> {
                put("type", "text")
                put("text", part.text)
            }
            is Part.Thinking -> {
                put("type", "thinking")
                put("text", part.text)
            }
            is Part.Image -> {
                put("type", "image")
                put("data", part.pngBase64)
                put("mime", part.mime)
            }
            is Part.ToolCall -> {
                put("type", "tool_call")
                put("id", part.id)
                put("name", part.name)
                put("arguments", Json.parseToJsonElement(part.argsJson).jsonObject)
            }
            is Part.ToolResult -> {
                put("type", "tool_result")
                // The callId is sent under the key "id", the same key that tool_call parts use for
                // their id.
                put("id", part.callId)
                put("text", part.content)
            }
        }
    }
}
