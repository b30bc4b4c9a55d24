/*
 * Carries a nonzero API ret code; because it is an IOException, callers that catch network errors
 * also catch it.
 */
package com.pelberio.mika.core.wechat

import java.io.IOException

class WechatApiException(val code: Int, message: String) : IOException(message)
