package com.pelberio.mika.task

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The trigger alarm [TriggerRuntime] arms: fires the triggers that are due, off the main thread. */
class TriggerAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext
        val done = goAsync()
        Thread {
            try {
                TriggerRuntime.fire(app)
            } finally {
                done.finish()
            }
        }.start()
    }
}
