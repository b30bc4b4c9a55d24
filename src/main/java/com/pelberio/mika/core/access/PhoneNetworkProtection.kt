/*
 * Holds the connectivity-protection rules for a persona phone task: an instruction text, a set of
 * system and security control packages, and a set of allowed key codes. policy wraps a user
 * AppAccessPolicy so that every current() snapshot blocks the control packages and drops them from
 * shareAllowed, whatever the user configured. requireApp and requireKey throw AppAccessDenied with
 * the same "app_access_network_protected" code for a control package or a key outside the allowed
 * set.
 */
package com.pelberio.mika.core.access

object PhoneNetworkProtection {
    const val instructions = """
Connectivity is protected for this persona phone task. Keep the phone and all apps online. Never disable Wi-Fi, mobile data, app network access, applications or background data, enable airplane mode, or change firewall rules. Do not open system network/security management screens or use arbitrary host shell commands. Normal app browsing and learned skills remain available within user permissions. If an operation is denied for connectivity protection, do not retry or bypass it using another app, URL, hardware key or shell; continue only with safe steps of the authorized goal or explain the limitation. No Android network permission has been changed.
"""

    val controlPackages: Set<String> = setOf(
        "com.android.settings", "com.android.systemui", "com.miui.securitycenter", "com.miui.securityadd",
        "com.coloros.safecenter", "com.oplus.safecenter", "com.vivo.permissionmanager",
        "com.iqoo.secure", "com.huawei.systemmanager", "com.samsung.android.lool",
    )

    // Key codes that remain allowed while connectivity is protected.
    private val navigationKeys = setOf(3, 4, 19, 20, 21, 22, 23, 61, 66, 67, 92, 93, 111, 112, 122, 123)

    /**
     * current() is recomputed on each call, so later changes to the user policy still come through
     * with the control packages added.
     */
    fun policy(user: AppAccessPolicy): AppAccessPolicy = object : AppAccessPolicy {
        override fun current() = user.current().let {
            it.copy(blocked = it.blocked + controlPackages, shareAllowed = it.shareAllowed - controlPackages)
        }
    }

    fun requireApp(packageName: String?) {
        // A null package name is not in the set, so it passes.
        if (packageName in controlPackages) throw AppAccessDenied("app_access_network_protected", packageName)
    }

    fun requireKey(key: Int) {
        // No package is attached because the denial concerns a key code, not an app.
        if (key !in navigationKeys) throw AppAccessDenied("app_access_network_protected", null)
    }
}
