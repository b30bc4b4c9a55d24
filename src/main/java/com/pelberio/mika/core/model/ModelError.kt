package com.pelberio.mika.core.model

import com.pelberio.mika.core.net.ProxyFailure

/** Every way a model call can fail, as the caller sees it. */
sealed class ModelError(message: String, cause: Throwable? = null) : Exception(message, cause) {
    /** The key or token was refused (HTTP 401/403). */
    class Auth(val detail: String = "") : ModelError(detail.ifEmpty { "鉴权失败" })

    /** The account has no credit left. */
    class QuotaExceeded(val detail: String = "") : ModelError(detail.ifEmpty { "额度已用完" })

    /** Too many requests; [retryAfterMs] is the server's own wait, when it gave one. */
    class RateLimited(val retryAfterMs: Long? = null, val detail: String = "") : ModelError(detail.ifEmpty { "请求太频繁" })

    /** Any other HTTP failure. */
    class Server(val status: Int, val detail: String = "") :
        ModelError(if (detail.isEmpty()) "HTTP $status" else "HTTP $status: $detail")

    /** The server could not be reached. */
    class Network(cause: Throwable? = null) : ModelError(cause?.message ?: "网络错误", cause)

    /** The configured network proxy failed. */
    class Proxy(val failure: ProxyFailure, cause: Throwable? = null) : ModelError("代理失败: $failure", cause)

    /** A reply that could not be read. */
    class BadResponse(message: String, cause: Throwable? = null) : ModelError(message, cause)

    /** The streamed reply was cut off before it ended. */
    class StreamCut(cause: Throwable? = null) : ModelError(cause?.message ?: "流式回复中断", cause)

    /** The request was longer than the model's context. */
    class ContextTooLong(val detail: String = "") : ModelError(detail.ifEmpty { "上下文超长" })

    /** No model of that name at this endpoint. */
    class ModelNotFound(val model: String = "", val detail: String = "") :
        ModelError(detail.ifEmpty { "模型不存在: $model" })

    /** The model exists, but this account may not use it. */
    class ModelNotAvailable(val model: String = "", val detail: String = "") :
        ModelError(detail.ifEmpty { "模型不可用: $model" })

    /** The provider refused the content. */
    class ContentRefused(val detail: String = "") : ModelError(detail.ifEmpty { "内容被拒绝" })

    /** The model cannot call tools. */
    class ToolsUnsupported(val model: String = "", val detail: String = "") :
        ModelError(detail.ifEmpty { "模型不支持工具调用: $model" })

    /** The paired bridge stopped the call; [message] tells the user why. */
    class BridgeStopped(message: String) : ModelError(message)

    /** An account sign-in is no longer valid. */
    class SignInExpired(val account: String) : ModelError("$account 登录已失效")

    /** The ChatGPT plan's usage limit is reached. */
    class ChatGptLimitReached(val detail: String = "") : ModelError(detail.ifEmpty { "ChatGPT 额度已用完" })

    /** This ChatGPT account may not be used from other apps. */
    class ChatGptNotEligible(val detail: String = "") : ModelError(detail.ifEmpty { "ChatGPT 账号不可用" })

    /** The account's plan does not include this API. */
    class AccountPlanNotAllowed(val account: String, val detail: String = "") :
        ModelError(detail.ifEmpty { "$account 订阅档位不能用这个接口" })
}
