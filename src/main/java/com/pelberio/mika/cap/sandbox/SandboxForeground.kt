package com.pelberio.mika.cap.sandbox

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.task.TaskService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Holds the process in the foreground while the sandbox runtime is being prepared, then goes away.
 * The manifest names the subclass `sandbox.SandboxService`.
 */
abstract class SandboxForeground : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        TaskService.ensureChannels(this)
        val foreground = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                startForeground(NOTIFICATION_ID, notification())
            }
        }.onFailure { Log.w(TAG, "sandbox preparation could not enter the foreground", it) }.isSuccess
        val job = RuntimePreparer.current
        if (!foreground || job == null) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        scope.launch {
            job.join()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun notification(): Notification =
        Notification.Builder(this, "task_progress")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(tr(R.string.sandbox_preparing))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setProgress(0, 0, true)
            .build()

    companion object {
        private const val TAG = "MikaSandbox"
        private const val NOTIFICATION_ID = 30004

        fun start(context: Context) {
            context.startForegroundService(Intent(context, com.pelberio.mika.sandbox.SandboxService::class.java))
        }
    }
}
