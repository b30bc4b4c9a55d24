/*
 * Shared client settings; the JSON config skips unknown response fields and leaves null
 * properties, such as an absent context token, out of encoded bodies.
 */
package com.pelberio.mika.core.wechat

import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType

internal const val DEFAULT_BASE_URL = "https://ilinkai.weixin.qq.com"

internal val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
internal val jsonBody = "application/json; charset=utf-8".toMediaType()
