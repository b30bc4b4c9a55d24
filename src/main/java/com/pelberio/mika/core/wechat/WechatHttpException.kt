/*
 * Thrown for non-2xx responses and keeps the HTTP status code.
 */
package com.pelberio.mika.core.wechat

import java.io.IOException

class WechatHttpException(val httpCode: Int) : IOException("WeChat HTTP $httpCode")
