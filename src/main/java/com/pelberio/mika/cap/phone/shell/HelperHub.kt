/*
 * Takes offers from the builtin helper and publishes its IMikaShell binder once the caller, the
 * nonce and the binder's own identity all check out. offer() checks in order: HelperHandoff.check,
 * then a nonce match, then that identity() reports the caller's uid and pid, and only then accepts
 * the nonce and gets the next one. The accepted shell is published in a StateFlow and is cleared
 * on binder death or by forget(). Nonce slots persist in private shared preferences through
 * HandoffNonces.
 */
package com.pelberio.mika.cap.phone.shell

import android.content.Context
import android.content.SharedPreferences
import android.os.Binder
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.Log
import com.pelberio.mika.core.shell.HandoffNonces
import com.pelberio.mika.core.shell.HelperHandoff
import com.pelberio.mika.core.shell.HelperRestoreReport
import com.pelberio.mika.core.shell.NonceSlots
import com.pelberio.mika.core.shell.NonceStore
import com.pelberio.mika.shell.IMikaShell
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.io.IOException

/** Accepts the builtin helper's binder handoff and exposes the live shell and its nonces. */
class HelperHub(context: Context) {
  private val app = context.applicationContext

  /**
   * Null until an offer is accepted.
   */
  private val _shell = MutableStateFlow<IMikaShell?>(null)
  val shell = _shell.asStateFlow()

  private val _restores = MutableStateFlow<HelperRestoreReport?>(null)
  val restores = _restores.asStateFlow()

  /** Handed back to a helper whose offer was accepted. */
  private val token = Binder()

  /**
   * Built lazily, so preferences are opened on first nonce use. It gets both the wall clock and
   * elapsed realtime.
   */
  private val nonces: HandoffNonces by lazy {
    HandoffNonces(PrefsNonceStore(app), System::currentTimeMillis, SystemClock::elapsedRealtime)
  }

  /** Opens a devtools endpoint through the live helper. */
  fun openDevtoolsSocket(endpoint: String): ParcelFileDescriptor {
    val sh = shell.value ?: throw IOException("phone helper is not running")
    return sh.openDevtoolsSocket(endpoint)
  }

  /** Issues a nonce for the launch slot. */
  fun issueLaunchNonce(): String = nonces.issueLaunch()

  /** The nonce of the USB lane. */
  fun usbNonce(): String = nonces.usbNonce()

  val nonceResets: StateFlow<Int>
    get() = nonces.resets

  /** Revokes every issued nonce and drops the current shell. */
  fun forget() {
    nonces.clear()
    _shell.value = null
  }

  /** The offer IPC. Every rejection is answered with a reason instead of a crash. */
  @Synchronized
  fun offer(extras: Bundle?, callingUid: Int, callingPid: Int): Bundle {
    // Missing extras become uid and pid -1, a null signer and hasBinder false, and check() judges
    // them.
    val binder = extras?.getBinder("binder")
    HelperHandoff.check(
      callingUid = callingUid,
      callingPid = callingPid,
      claimedOwnerUid = extras?.getInt("uid", -1) ?: -1,
      claimedOwnerPid = extras?.getInt("pid", -1) ?: -1,
      signer = extras?.getString("apk"),
      expectedSigner = app.applicationInfo.sourceDir,
      hasBinder = binder != null,
    )?.let { return reject(it) }
    val gate = nonces
    val nonce = extras?.getString("nonce")
    // matches() only tests the nonce. The nonce is consumed later by accept().
    if (!gate.matches(nonce)) return reject(HelperHandoff.Reject.BadNonce)
    val shell = IMikaShell.Stub.asInterface(binder!!)
    // Any failure of the remote call becomes null and a BinderElsewhere rejection. For example,
    // ids [10123, 4567] pass only for callingUid 10123 and callingPid 4567.
    val ids = runCatching { shell.identity() }.getOrNull()
    if (ids == null || ids.size < 2 || ids[0] != callingUid || ids[1] != callingPid) {
      return reject(HelperHandoff.Reject.BinderElsewhere)
    }
    // The nonce is consumed only once the binder's identity matches the caller.
    val next = gate.accept(nonce) ?: return reject(HelperHandoff.Reject.BadNonce)
    try {
      // compareAndSet ensures that a dying older binder cannot clear a newer shell that replaced
      // it.
      binder.linkToDeath({ _shell.compareAndSet(shell, null) }, 0)
    } catch (e: Exception) {
      // At this point the nonce has already been accepted.
      return reject(HelperHandoff.Reject.NoBinder)
    }
    _shell.value = shell
    // A report is stored only when restoredAt is present. Absent restores or restoreGaveUpAt read
    // as 0.
    if (extras != null && extras.containsKey("restoredAt")) {
      _restores.value =
        HelperRestoreReport(
          restoredAt = extras.getLong("restoredAt"),
          restores = extras.getInt("restores"),
          gaveUpAt = extras.getLong("restoreGaveUpAt"),
        )
    }
    Log.i(TAG, "helper pid $callingPid handed off")
    // The reply carries the next nonce and the token binder.
    return Bundle().apply {
      putBoolean("accepted", true)
      putString("next", next)
      putBinder("token", token)
    }
  }

  private fun reject(why: HelperHandoff.Reject): Bundle {
    Log.w(TAG, "helper handoff rejected: $why")
    return Bundle().apply {
      putBoolean("accepted", false)
      // The reason is sent as the enum constant's name.
      putString("reason", why.name)
    }
  }

  /** Persists the nonce slots in shared preferences. */
  private class PrefsNonceStore(context: Context) : NonceStore {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    override fun load(): NonceSlots =
      NonceSlots(
        resume = prefs.getString("resume", null),
        launch = prefs.getString("launch", null),
        launchAt = prefs.getLong("launchAt", 0),
        usb = prefs.getString("usb", null),
        usbAt = prefs.getLong("usbAt", 0),
      )

    override fun save(slots: NonceSlots) {
      // commit() writes synchronously, and its result is ignored.
      prefs.edit()
        .putString("resume", slots.resume)
        .putString("launch", slots.launch)
        .putLong("launchAt", slots.launchAt)
        .putString("usb", slots.usb)
        .putLong("usbAt", slots.usbAt)
        .commit()
    }
  }

  private companion object {
    const val TAG = "MikaHelperHub"
    const val PREFS = "builtin_helper"
  }
}
