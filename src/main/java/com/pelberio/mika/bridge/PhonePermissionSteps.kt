/*
 * Reports device setup progress as one flag per step: developer options, USB debugging,
 * accessibility service, visible notifications, wireless debugging and execution readiness. ready
 * is true only when every flag is true. The settings reads and the shell probe treat an exception
 * as not done.
 */
package com.pelberio.mika.bridge

import android.content.Context
import com.pelberio.mika.MikaApp
import com.pelberio.mika.cap.phone.a11y.ScreenAccessibility
import com.pelberio.mika.cap.phone.setup.DeveloperSettings
import com.pelberio.mika.core.shell.BuiltinShellStatus

object PhonePermissionSteps {
    fun executionReady(context: Context): Boolean =
        runCatching {
            val phone = (context.applicationContext as MikaApp).phone
            // Needs both the Running status and a live binder, so a stale status alone gives
            // false; a missing shell gives null, which is also false.
            phone.shellControl.status.value == BuiltinShellStatus.Running &&
                phone.hub.shell.value?.asBinder()?.pingBinder() == true
        }.getOrDefault(false)

    fun completed(context: Context): List<Boolean> {
        // One flag per setup step; the wireless-debugging step also counts as done once execution is ready.
        val execution = executionReady(context)
        return listOf(
            runCatching { DeveloperSettings.developerOptions(context.contentResolver) }.getOrDefault(false),
            runCatching { DeveloperSettings.usbDebugging(context.contentResolver) }.getOrDefault(false),
            ScreenAccessibility.getInstance().value != null,
            PhoneBridgeService.notificationsVisible(context),
            execution || runCatching {
                DeveloperSettings.wirelessDebugging(context.contentResolver)
            }.getOrDefault(false),
            execution,
        )
    }

    /**
     * An empty list is impossible here, since completed always returns six flags.
     */
    fun ready(context: Context): Boolean = completed(context).all { it }
}
