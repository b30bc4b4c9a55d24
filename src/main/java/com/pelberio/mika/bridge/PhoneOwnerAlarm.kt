/*
 * Sets an alarm in a clock app on the owner's behalf. spec checks the time and builds the alarm
 * spec. request refuses to act while a task or diagnostics are running, while setup is incomplete
 * or while a protected page is showing. It then keeps only the exported clock handlers that the
 * access policy allows and launches the one SystemIntents.choose picks.
 */
package com.pelberio.mika.bridge

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import com.pelberio.mika.MikaApp
import com.pelberio.mika.cap.phone.shell.SystemIntents
import com.pelberio.mika.core.uistate.SystemAction

object PhoneOwnerAlarm {
    fun spec(hour: Int, minute: Int): SystemIntents.Spec {
        // An hour of 24 or a minute of 60 throws IllegalArgumentException before any intent
        // exists.
        require(hour in 0..23 && minute in 0..59)
        return SystemIntents.spec(SystemAction.SetAlarm(hour, minute, "星灵AI · 主人模式提醒"))
    }

    fun request(context: Context, hour: Int, minute: Int) {
        val app = context.applicationContext as MikaApp
        // Each failed check throws IllegalStateException with its message, so nothing is launched.
        check(!PhoneDiagnosticsGuard.running && !app.taskState.busy.value) { "已有任务或自检正在运行，未设置主动闹钟" }
        check(PhonePermissionSteps.ready(context) && !app.appAccess.sensitiveUi) { "本机授权不完整或正在查看受保护页面，未设置主动闹钟" }
        val intent = SystemIntents.toIntent(spec(hour, minute))
        val pm = context.packageManager
        val policy = app.appAccess.current()
        check(policy.available) { "应用访问设置不可用" }
        // Only exported activities can be started from here, and packages the policy denies are
        // dropped; the system-app flag goes to choose with each handler.
        val handlers = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            .filter { it.activityInfo.exported && policy.denial(it.activityInfo.packageName) == null }
            .map {
                SystemIntents.Handler(
                    it.activityInfo.packageName, it.activityInfo.name,
                    it.activityInfo.applicationInfo.flags.and(ApplicationInfo.FLAG_SYSTEM) != 0,
                )
            }
        // Null when no default resolves; choose receives it either way.
        val defaultPackage = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
            ?.activityInfo?.packageName
        val selected = SystemIntents.choose(handlers, defaultPackage)
        checkNotNull(selected) { "没有已允许的时钟应用接收闹钟请求" }
        // Pinning the component makes the launch go to the chosen handler rather than a chooser or
        // a denied app.
        intent.component = ComponentName(selected.packageName, selected.className)
        context.startActivity(intent)
    }
}
