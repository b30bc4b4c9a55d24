package com.pelberio.mika.cap.web

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebStorage

/** The sites the app's web view knows and the user's sign-ins there. */
object WebSites {
    fun registry(context: Context): SiteRegistry = (context.applicationContext as WebOwner).webSites

    fun login(context: Context): Login = Login(registry(context))

    /** Signing out of sites: their cookies are expired and the site is forgotten. */
    class Login(private val sites: SiteRegistry) {
        /** Expires [host]'s cookies; how many there were. */
        fun logout(host: String): Int {
            val cookies = CookieManager.getInstance()
            var n = 0
            // A cookie set for the host or for a parent domain is only expired under that same domain.
            val domains = generateSequence(host) { it.substringAfter('.', "").takeIf { d -> '.' in d } }.toList()
            for (url in listOf("https://$host", "http://$host")) {
                val names = cookies.getCookie(url)?.split(';')?.map { it.substringBefore('=').trim() }?.filter { it.isNotEmpty() }.orEmpty()
                val secure = url.startsWith("https://")
                // A __Secure- or __Host- cookie is only replaced by one that is Secure too.
                val expired = "Max-Age=0; Path=/" + if (secure) "; Secure" else ""
                for (name in names) {
                    cookies.setCookie(url, "$name=; $expired")
                    for (d in domains) cookies.setCookie(url, "$name=; $expired; Domain=$d")
                    if (secure) n++
                }
            }
            cookies.flush()
            WebStorage.getInstance().deleteOrigin("https://$host")
            sites.remove(host)
            return n
        }
    }

    /** Signs out of every site: all cookies and site storage go. */
    fun logoutAll(context: Context) {
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
        WebStorage.getInstance().deleteAllData()
        val sites = registry(context)
        sites.entries.value.forEach { sites.remove(it.host) }
    }
}
