package com.pelberio.mika.cap.phone.a11y

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.provider.Settings

/** The system's own screens Mika reads or opens, found by what answers their intents. */
object SystemPickers {
    /** The package of the system Settings app, or null when no system app answers the settings intent. */
    fun settingsPackage(pm: PackageManager): String? =
        pm.queryIntentActivities(Intent(Settings.ACTION_SETTINGS), PackageManager.MATCH_DEFAULT_ONLY)
            .map { it.activityInfo }
            .firstOrNull { it.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0 }
            ?.packageName
}
