package com.pelberio.mika.core.access

/** An action refused by the app access rules; [code] names the rule, [packageName] the app. */
class AppAccessDenied(val code: String, val packageName: String?) :
    Exception(if (packageName != null) "$code: $packageName" else code)
