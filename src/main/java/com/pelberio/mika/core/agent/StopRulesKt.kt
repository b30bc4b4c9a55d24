/*
 * Maps each ModelError subtype to a Chinese explanation for the user; the when has no else branch,
 * so a new subtype needs its own branch here. Model names, account names, HTTP status and server
 * detail are spliced in, with server detail passed through quoted so the sentence can add its own
 * full stop.
 */
@file:JvmName("StopRulesKt")

package com.pelberio.mika.core.agent

import com.pelberio.mika.core.model.ModelError
import com.pelberio.mika.core.net.ProxyFailure

// ── ModelError → 用户台词 ──

fun userReason(e: ModelError): String = when (e) {
    is ModelError.Auth ->
        "模型服务拒绝了请求:API Key 无效或没有权限。请在设置里检查 API Key 是否填写正确、是否有权使用该模型。"
    is ModelError.QuotaExceeded ->
        "模型账户额度已用完,请检查服务商账户的余额或套餐。"
    is ModelError.ModelNotFound -> {
        // An empty model name gets a generic hint to check the model name and Base URL; otherwise
        // the hint gives an example of a full model ID.
        val tail = if (e.model.isEmpty()) "请到设置 › 模型检查模型名和 Base URL 是否正确。"
            else "去设置 › 模型,检查模型名(要填完整的模型 ID,比如 Gemini 的模型名类似 gemini-flash-latest)或改用对应的预设。"
        // Server detail takes priority even when the model name is empty, in which case the
        // sentence starts without the model prefix.
        when {
            // detail 非空 = 服务端给了说明,照说并附上可能原因
            e.detail.isNotEmpty() -> (if (e.model.isNotEmpty()) "调用模型「${e.model}」时" else "") +
                "服务端回复：${quoted(e.detail)}。可能是模型名不对，或者服务那边暂时不可用。${tail}"
            // Reached only when both detail and model are empty.
            e.model.isEmpty() -> "找不到该模型," + tail
            else -> "模型「${e.model}」在这个服务商那里不存在。" + tail
        }
    }
    is ModelError.ModelNotAvailable -> {
        // An empty model name falls back to the phrase for the current model.
        val which = e.model.ifEmpty { "当前模型" }
        "模型「$which」这个账号没开通或没权限用。去设置 › 模型换一个模型，或到服务商后台开通。"
    }
    is ModelError.ToolsUnsupported -> {
        val which = e.model.ifEmpty { "当前模型" }
        "模型「$which」不支持调用工具,xingling 干活要靠工具。去设置 › 模型换一个会调用工具的模型。"
    }
    is ModelError.ContextTooLong ->
        "对话内容超出了模型的上下文长度,请换用上下文更长的模型,或把任务拆小一些。"
    is ModelError.ContentRefused ->
        "模型拒绝处理该内容,请调整任务描述或换一个模型。"
    is ModelError.RateLimited ->
        "模型服务限流,重试后仍然请求太频繁。请稍后再试,或检查账户的调用频率限制。"
    is ModelError.Network ->
        "连接模型服务失败,重试后仍然不通。请检查网络和 Base URL。"
    is ModelError.Proxy -> when (e.failure) {
        // Unreachable covers both a proxy that is down and one that did not forward the request.
        ProxyFailure.Unreachable -> "连不上网络代理,或代理没有转发这个请求,重试后仍然不通。" +
            "请检查代理是否开着、设置 › 网络代理 里的地址和端口是否正确;不需要代理时把它清空。"
        // AuthFailed matches an HTTP 407 from the proxy, so the user is pointed at the credentials
        // in the proxy address.
        ProxyFailure.AuthFailed -> "网络代理拒绝了账号或密码(HTTP 407)。" +
            "请在设置 › 网络代理 里检查代理地址中的用户名和密码。"
    }
    is ModelError.Server ->
        "模型服务出错(HTTP ${e.status}),请稍后再试。"
    is ModelError.StreamCut ->
        "模型的回复还没传完,连接就在上游被断开了,重试后仍然如此。" +
            "常见原因是网络不稳,或中转服务、网关的空闲超时太短(模型长时间思考时容易碰上)。请稍后再试。"
    is ModelError.BridgeStopped ->
        e.message.orEmpty()
    is ModelError.BadResponse ->
        e.message + "。请检查 Base URL 和接口类型是否匹配。"
    is ModelError.ChatGptLimitReached ->
        "ChatGPT 额度用完了,稍后再试。用量可以在 ChatGPT 设置 › 用量(chatgpt.com/settings/usage)查看;Plus 每 5 小时的额度和其他用 ChatGPT 登录的 App 共用。也可以先换一个模型。"
    is ModelError.ChatGptNotEligible ->
        "这个账号不能在其他 App 里用 ChatGPT 额度(需要 Plus 或 Pro,并且所在地区和账号设置允许)。" +
            (if (e.detail.isNotEmpty()) "服务端说明:${quoted(e.detail)}。" else "") + "可以换一个模型。"
    is ModelError.SignInExpired ->
        "${e.account} 登录已失效,请在设置 › 模型里重新用 ${e.account} 登录。"
    is ModelError.AccountPlanNotAllowed ->
        "你的 ${e.account} 订阅档位不能用这个接口(HTTP 403)。" +
            (if (e.detail.isNotEmpty()) "服务端说明:${quoted(e.detail)}。" else "") +
            "可以改用 ${e.account} 的 API Key,或在设置 › 模型里换一个模型。"
}

/** 服务端详情拼句:上游有时带句号、有时不带,先去掉末尾单个句号再由调用处统一补,避免出现"。。";省略号保留 */
private fun quoted(detail: String): String =
    if (detail.endsWith("..") || !detail.endsWith(".") && !detail.endsWith("。")) detail else detail.dropLast(1)
