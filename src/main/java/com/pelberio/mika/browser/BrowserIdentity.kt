/*
 * Chooses mobile or desktop site identity, and treats opening a favorite that is not logged in as
 * a login flow.
 */
package com.pelberio.mika.browser

object BrowserIdentity {
    /**
     * 代 Mika 登录时按代理的身份决定是否用移动版；
     * 否则默认移动版，用户选了桌面站点时用桌面版。
     */
    fun mobile(loginForMika: Boolean, agentMobile: Boolean, userDesktop: Boolean): Boolean =
        if (loginForMika) agentMobile else !userDesktop

    /** 打开站点时是否视作登录流程：未登录即视作登录流程。 */
    fun loginFlow(site: FavoriteSite): Boolean = !site.loggedIn
}
