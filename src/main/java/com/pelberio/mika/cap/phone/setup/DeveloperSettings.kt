package com.pelberio.mika.cap.phone.setup

import android.content.ContentResolver
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings

/** Reads the developer switches phone control needs: developer options, USB and wireless debugging. */
object DeveloperSettings {
    /** The global setting behind Wireless debugging (Android 11+). */
    private const val ADB_WIFI_ENABLED = "adb_wifi_enabled"

    fun developerOptions(resolver: ContentResolver): Boolean =
        Settings.Global.getInt(resolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1

    fun usbDebugging(resolver: ContentResolver): Boolean =
        Settings.Global.getInt(resolver, Settings.Global.ADB_ENABLED, 0) == 1

    fun wirelessDebugging(resolver: ContentResolver): Boolean =
        Settings.Global.getInt(resolver, ADB_WIFI_ENABLED, 0) == 1

    /** The system has no Wireless debugging switch (before Android 11, or removed by the maker). */
    fun wirelessDebuggingMissing(resolver: ContentResolver): Boolean =
        Settings.Global.getString(resolver, ADB_WIFI_ENABLED) == null

    /** No screen answers the developer options intent. */
    fun developerOptionsPageMissing(pm: PackageManager): Boolean =
        Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS).resolveActivity(pm) == null
}
