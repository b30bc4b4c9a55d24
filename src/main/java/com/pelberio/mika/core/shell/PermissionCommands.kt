package com.pelberio.mika.core.shell

/** Names and shell commands for the permissions the built-in shell grants. */
object PermissionCommands {
    const val ACCESSIBILITY_SERVICE_CLASS = "com.pelberio.mika.a11y.MikaAccessibilityService"

    /** This app's accessibility service as the settings list names it. */
    fun accessibilityService(packageName: String): String = "$packageName/$ACCESSIBILITY_SERVICE_CLASS"

    const val WRITE_SECURE_SETTINGS = "android.permission.WRITE_SECURE_SETTINGS"

    fun grantSecureSettings(packageName: String) = "pm grant $packageName $WRITE_SECURE_SETTINGS"
    fun revokeSecureSettings(packageName: String) = "pm revoke $packageName $WRITE_SECURE_SETTINGS"
    fun whitelistBattery(packageName: String) = "cmd deviceidle whitelist +$packageName"
    fun unwhitelistBattery(packageName: String) = "cmd deviceidle whitelist -$packageName"
    const val READ_ACCESSIBILITY = "settings get secure enabled_accessibility_services"

    /** Writes the enabled-services list and the master switch that goes with it. */
    fun writeAccessibility(list: String): String =
        if (list.isEmpty()) "settings delete secure enabled_accessibility_services; settings put secure accessibility_enabled 0"
        else "settings put secure enabled_accessibility_services '${list.replace("'", "")}'; settings put secure accessibility_enabled 1"
}
