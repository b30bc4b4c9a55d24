/*
 * Foreground service that hosts the app's WeChat runtime. Each start command first ensures the
 * notification channels and, for the notification's turn-off action, disables the runtime. It then
 * tries to enter the foreground. The service stays running only if that succeeded and
 * runtime.sync() returns true; otherwise it stops the runtime, removes the notification and stops
 * itself. onDestroy also stops the runtime.
 */
package com.pelberio.mika.wechat

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.task.TaskService

class WechatService : Service() {
  private val runtime: WechatRuntime get() = (application as MikaApp).wechat

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    TaskService.ensureChannels(this)
    if (intent?.action == ACTION_TURN_OFF) runtime.setEnabled(false)
    val foreground = runCatching {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        // On API 34 and above, the foreground service type is passed explicitly as special use.
        startForeground(NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
      } else {
        startForeground(NOTIFICATION_ID, notification())
      }
    }.onFailure { Log.w("MikaWechat", "WeChat service could not enter the foreground", it) }.isSuccess
    // START_STICKY asks the system to recreate the service if its process is killed.
    if (foreground && runtime.sync()) return START_STICKY
    runtime.stop()
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    runtime.stop()
    super.onDestroy()
  }

  private fun notification(): Notification {
    // With request code 1 and FLAG_UPDATE_CURRENT, one PendingIntent is reused; it restarts this
    // service with ACTION_TURN_OFF.
    val off = PendingIntent.getService(this, 1, Intent(this, WechatService::class.java).setAction(ACTION_TURN_OFF), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    // Uses the task_progress channel, which onStartCommand prepares through
    // TaskService.ensureChannels before building this notification.
    return Notification.Builder(this, "task_progress")
      .setSmallIcon(R.drawable.ic_notification)
      .setContentTitle(tr(R.string.wechat_notif_title))
      .setContentText(tr(R.string.wechat_notif_body))
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setContentIntent(TaskService.openApp(this))
      .addAction(Notification.Action.Builder(null, tr(R.string.wechat_turn_off), off).build())
      .build()
  }

  companion object {
    const val ACTION_TURN_OFF = "com.pelberio.mika.wechat.TURN_OFF"
    private const val NOTIFICATION_ID = 30002
  }
}
