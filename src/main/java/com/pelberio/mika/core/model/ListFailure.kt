package com.pelberio.mika.core.model

import java.io.IOException

/** Why a model listing failed. */
enum class ListFailure(val text: String) {
    Auth("API Key 无效或没有权限"),
    Quota("账户额度已用完"),
    RateLimited("请求太频繁，请稍后再试"),
    NotSupported("该服务不提供模型列表"),
    Server("服务端出错"),
    BadResponse("服务端返回的内容无法识别"),
    Network("连接失败，请检查网络和 Base URL"),
    BadUrl("Base URL 格式不对");

    companion object {
        /** A failure thrown on the way to the listing. */
        fun of(e: Throwable): ListFailure = when (e) {
            is ModelError.Auth, is ModelError.SignInExpired -> Auth
            is ModelError.QuotaExceeded -> Quota
            is ModelError.RateLimited -> RateLimited
            is ModelError.Server -> Server
            is ModelError.BadResponse -> BadResponse
            is ModelError.Network, is ModelError.Proxy, is IOException -> Network
            is IllegalArgumentException -> BadUrl
            else -> Network
        }
    }
}
