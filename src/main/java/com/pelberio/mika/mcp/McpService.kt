package com.pelberio.mika.mcp

import android.app.Notification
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

/**
 * Keeps the process alive while computer access is on. It holds no server of its own: each start
 * asks [McpRuntime.sync] to bind what the settings call for, and stopping it stops the listener and
 * the relay. The USB launch script starts it by component name, hence exported.
 */
class McpService : Service() {
    private val runtime: McpRuntime get() = (application as MikaApp).mcp

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        TaskService.ensureChannels(this)
        val foreground = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            } else {
                startForeground(NOTIFICATION_ID, notification())
            }
        }.onFailure { Log.w(TAG, "computer access could not enter the foreground", it) }.isSuccess
        // The USB helper script switches the USB mode with these actions (McpRuntime.writeUsbScript).
        when (intent?.action) {
            ACTION_USB_ON -> runCatching { runtime.usb.enable() }.onFailure { Log.w(TAG, "cannot switch USB access on", it) }
            ACTION_USB_OFF -> runtime.usb.disable()
        }
        if (foreground && runtime.sync()) return START_STICKY
        runtime.stopServer()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        runtime.stopServer()
        super.onDestroy()
    }

    private fun notification(): Notification =
        Notification.Builder(this, "task_progress")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(tr(R.string.mcp_title))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(TaskService.openApp(this))
            .build()

    private companion object {
        const val TAG = "MikaMcp"
        const val NOTIFICATION_ID = 30003
        const val ACTION_USB_ON = "com.pelberio.mika.mcp.USB_ON"
        const val ACTION_USB_OFF = "com.pelberio.mika.mcp.USB_OFF"
    }
}
