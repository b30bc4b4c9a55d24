package com.pelberio.mika.task

import android.app.Notification

/** Group for notifications whose members should not alert on their own. */
private const val QUIET_GROUP = "com.pelberio.mika.quiet"

/** Puts the notification into the quiet group, where only the group summary alerts. */
fun Notification.Builder.alertQuietly(): Notification.Builder =
    setGroup(QUIET_GROUP).setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY)
