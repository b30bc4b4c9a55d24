package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.cap.web.WebProxy
import com.pelberio.mika.i18n.tr

/** 网络代理设置的文案。 */
object NetProxyCopy {
    val TITLE: String get() = tr(R.string.net_proxy_title)

    /** The row's value: the proxy's host and port, or off. */
    fun value(proxy: String?): String =
        proxy?.takeIf { it.isNotBlank() }?.substringAfter("://")?.trimEnd('/') ?: tr(R.string.net_proxy_off)

    /** The settings line for a set proxy, and whether the browser goes through it too. */
    fun subtitle(url: String, browser: WebProxy.Mode?): String =
        if (browser == null) tr(R.string.net_proxy_subtitle, value(url))
        else tr(R.string.net_proxy_subtitle_browser, value(url))
}
