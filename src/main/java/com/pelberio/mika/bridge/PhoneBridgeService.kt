package com.pelberio.mika.bridge

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.pelberio.mika.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Local phone execution for the paired 星灵 server, kept alive as a foreground service with a standing
 * notice whose button stops it ([ACTION_STOP]). It runs only while the vault says `enabled` and the
 * phone is paired; on start it brings the skill catalogue up to date ([PhoneKnowledgeSync]).
 */
class PhoneBridgeService : Service() {
    private var scope: CoroutineScope? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            shutDown()
            return START_NOT_STICKY
        }
        val saved = runCatching { PhoneBridgeVault(this).read() }.getOrNull()
        if (saved == null || !saved.optBoolean("enabled") || saved.optString("device_token").isBlank()) {
            shutDown()
            return START_NOT_STICKY
        }
        // foregroundServiceType is left out of the manifest entry: aapt 1 with the API 29 framework
        // cannot name the API 34 types, so the service starts in the foreground without one.
        startForeground(NOTIFICATION_ID, notice())
        running = true
        val work = scope ?: CoroutineScope(SupervisorJob() + Dispatchers.IO).also { scope = it }
        work.launch { PhoneKnowledgeSync.safelySync(applicationContext) }
        return START_STICKY
    }

    private fun shutDown() {
        running = false
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        running = false
        scope?.cancel()
        scope = null
        super.onDestroy()
    }

    private fun notice(): Notification {
        ensureChannel(this)
        val stop = PendingIntent.getService(
            this,
            0,
            Intent(this, PhoneBridgeService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("本机执行已开启")
            .setContentText("当前连接的人设可以操作这台手机")
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, "停止", stop).build())
            .build()
    }

    companion object {
        /** The stop action of the standing notice and of PhoneLocalControl.stop. */
        const val ACTION_STOP = "xingling.phone.test.STOP"
        private const val CHANNEL = "phone_bridge"
        private const val NOTIFICATION_ID = 5301

        /** Whether the service is up and in the foreground in this process. */
        @Volatile
        @JvmStatic
        var running: Boolean = false
            private set

        private fun ensureChannel(context: Context) {
            val nm = context.getSystemService(NotificationManager::class.java) ?: return
            if (nm.getNotificationChannel(CHANNEL) == null) {
                nm.createNotificationChannel(NotificationChannel(CHANNEL, "本机执行", NotificationManager.IMPORTANCE_LOW))
            }
        }

        /** Whether the standing notice can show: notifications are on and its channel is not muted off. */
        @JvmStatic
        fun notificationsVisible(context: Context): Boolean {
            val nm = context.getSystemService(NotificationManager::class.java) ?: return false
            if (!nm.areNotificationsEnabled()) return false
            val channel = nm.getNotificationChannel(CHANNEL)
            return channel == null || channel.importance != NotificationManager.IMPORTANCE_NONE
        }
    }
}
