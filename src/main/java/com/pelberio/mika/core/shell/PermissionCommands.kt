package com.pelberio.mika.core.shell

/** Names and shell commands for the permissions the built-in shell grants. */
object PermissionCommands {
    const val ACCESSIBILITY_SERVICE_CLASS = "com.pelberio.mika.a11y.MikaAccessibilityService"

    /** This app's accessibility service as the settings list names it. */
    fun accessibilityService(packageName: String): String = "$packageName/$ACCESSIBILITY_SERVICE_CLASS"
}
