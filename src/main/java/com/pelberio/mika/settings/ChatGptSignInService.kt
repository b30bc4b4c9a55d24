package com.pelberio.mika.settings

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.task.TaskService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Keeps the app in the foreground while the user signs in in the browser, so the loopback
 * callback is still listening when the browser comes back; stops when [ChatGptSignIns.running]
 * drops.
 */
class ChatGptSignInService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        TaskService.ensureChannels(this)
        val signIns = (application as MikaApp).chatGptSignIn
        val foreground = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification(signIns), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                startForeground(NOTIFICATION_ID, notification(signIns))
            }
        }.onFailure { Log.w(TAG, "sign-in could not enter the foreground", it) }.isSuccess
        if (!foreground || !signIns.running.value) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        scope.launch {
            signIns.running.first { !it }
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun notification(signIns: ChatGptSignIns): Notification {
        val (_, title, body) = signIns.current ?: Triple(SignInTarget.ChatGpt, null, null)
        return Notification.Builder(this, "task_progress")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title ?: tr(R.string.account_signin_notif_title))
            .setContentText(body ?: tr(R.string.account_signin_notif_body))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(TaskService.openApp(this))
            .build()
    }

    companion object {
        private const val TAG = "MikaSignIn"
        private const val NOTIFICATION_ID = 30005

        fun start(context: Context) {
            context.startForegroundService(Intent(context, ChatGptSignInService::class.java))
        }
    }
}
