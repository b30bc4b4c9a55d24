/*
 * Keeps a display-orientation sync running on its own handler thread whenever the task stack
 * changes, or by polling when no task-stack listener can be installed. Each rescan request goes
 * through a CoalescedScan, which posts on the handler with a 50 ms delay and calls sync() with any
 * failure logged. A local Binder posing as an ITaskStackListener is registered on taskManager by
 * reflection. If that fails, a 500 ms poll loop runs while active() holds. close() must be called
 * to unregister the listener and stop the thread.
 */
package com.pelberio.mika.cap.phone.shell

import android.os.Binder
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Parcel
import android.util.Log

/** Rescans display orientation on task-stack changes, or by polling while active without a listener. */
internal class DisplayOrientationWatch(
  private val taskManager: Any,
  private val active: () -> Boolean,
  private val sync: () -> Unit,
) {
  private val thread = HandlerThread("mika-display-orientation").apply { start() }
  private val handler = Handler(thread.looper)
  @Volatile private var closed = false
  private val scan =
    CoalescedScan(
      post = { r -> handler.postDelayed(r, 50) },
      cancel = { r -> handler.removeCallbacks(r) },
      run = {
        runCatching { sync() }
          .onFailure { err -> Log.w("MikaShell", "display orientation scan failed", err) }
      },
    )
  private val signal =
    object : Binder() {
      init {
        // Giving the binder this descriptor lets Stub.asInterface wrap it below as a task-stack
        // listener proxy.
        attachInterface(null, "android.app.ITaskStackListener")
      }

      // Codes above LAST_CALL_TRANSACTION, which are system transactions, go to the default Binder
      // handling. Every code in range is claimed without reading its arguments.
      override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean =
        if (code in 1..IBinder.LAST_CALL_TRANSACTION) {
          // Any task-stack callback may change orientation, so each one requests a rescan.
          scan.request()
          true
        } else {
          super.onTransact(code, data, reply, flags)
        }
    }

  private val listener: Any? =
    runCatching {
        Class.forName("android.app.ITaskStackListener\$Stub")
          .getMethod("asInterface", IBinder::class.java)
          .invoke(null, signal)
      }
      .getOrNull()
  /**
   * A missing register method makes first() throw, runCatching turns that into false, and init
   * then falls back to polling.
   */
  private val listening = listener != null &&
    runCatching {
        taskManager.javaClass.methods
          .first { it.name == "registerTaskStackListener" }
          .invoke(taskManager, listener)
      }
      .isSuccess
  private val poll =
    object : Runnable {
      override fun run() {
        // Once active() returns false, the loop stops posting itself.
        if (closed || !active()) return
        scan.request()
        handler.postDelayed(this, POLL_MS)
      }
    }

  init {
    // With a listener, one scan runs at once to sync the current state. Without one, the poll loop
    // starts.
    if (listening) scan.request() else handler.post(poll)
  }

  fun close() {
    closed = true
    scan.close()
    if (listening)
      runCatching {
        taskManager.javaClass.methods
          .first { it.name == "unregisterTaskStackListener" }
          .invoke(taskManager, listener)
      }
    // Pending scan and poll callbacks are dropped before the looper quits.
    handler.removeCallbacksAndMessages(null)
    thread.quitSafely()
  }

  private companion object {
    const val POLL_MS = 500L
  }
}
