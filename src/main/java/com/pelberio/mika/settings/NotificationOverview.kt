package com.pelberio.mika.settings

import android.app.NotificationManager

/** One task notification channel: its importance (null when not created yet) and whether it is turned down. */
data class ChannelRow(val importance: Int?, val warn: Boolean)

/** Whether the app may notify, and the three task channels. */
data class NotificationOverview(
    val appAllowed: Boolean,
    val attention: ChannelRow,
    val result: ChannelRow,
    val progress: ChannelRow,
) {
    /** True when notifications are allowed and no channel is turned down. */
    val summary: Boolean get() = appAllowed && !attention.warn && !result.warn && !progress.warn
}

fun notificationOverview(status: SystemStatus): NotificationOverview = NotificationOverview(
    appAllowed = status.notificationsAllowed,
    attention = ChannelRow(status.attentionImportance, status.attentionLowered),
    result = ChannelRow(status.resultImportance, status.resultLowered),
    // Progress is a quiet channel by design; only a blocked channel needs fixing.
    progress = ChannelRow(status.progressImportance, status.progressImportance == NotificationManager.IMPORTANCE_NONE),
)
