package com.pelberio.mika.setup

import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.pelberio.mika.MikaApp
import com.pelberio.mika.cap.phone.setup.PairingNotifier

/**
 * The inline reply of the pairing notification: the code the user typed, with the pairing port when the
 * notice knew it, goes to the phone wing's pairing coordinator.
 */
class PairingCodeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val code = RemoteInput.getResultsFromIntent(intent)?.getCharSequence(PairingNotifier.KEY_CODE)?.toString() ?: return
        val port = intent.getIntExtra(PairingNotifier.EXTRA_PORT, -1).takeIf { it > 0 }
        (context.applicationContext as MikaApp).phone.pairing.submit(code, port)
    }
}
