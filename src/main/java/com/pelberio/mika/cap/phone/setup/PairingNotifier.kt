package com.pelberio.mika.cap.phone.setup

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.pelberio.mika.R
import com.pelberio.mika.setup.PairingCodeReceiver
import cn.ka587.xingling.MainActivity
import com.pelberio.mika.ui.PhoneSetupCopy

/**
 * Renders the pairing notification from [PairingNotice]. One id — each state replaces the last, so
 * the shade stays a single self-managing card; the inline reply is an action on the code prompt.
 */
object PairingNotifier {
    /**
     * The inline-reply result is stored under this key.
     */
    const val KEY_CODE = "pairing_code"
    const val EXTRA_PORT = "pairing_port"
    /**
     * One id for every state, so each show replaces the previous card and cancel clears whichever
     * is up.
     */
    private const val ID = 4401
    private const val TAG = "MikaPairing"

    /** Group for quiet prompts; it alerts only for a summary, so its cards post without sound. */
    private const val QUIET_GROUP = "pairing_quiet"

    /** Creates the pairing channel when the plan asks for it and deletes every other pairing channel. */
    fun ensureChannel(context: Context): ChannelPlan {
        val nm = context.getSystemService(NotificationManager::class.java)!!
        // Snapshots only the channels that already exist; missing ids are dropped.
        val existing = PairingChannel.IDS.mapNotNull { id ->
            nm.getNotificationChannel(id)?.let {
                ChannelSnapshot(id, it.importance, it.hasUserSetImportance())
            }
        }
        return PairingChannel.plan(existing).also { plan ->
            if (plan is ChannelPlan.Create) {
                // HIGH so the code prompt pops up.
                nm.createNotificationChannel(
                    NotificationChannel(plan.id, PhoneSetupCopy.CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH).apply {
                    enableVibration(true)
                    setShowBadge(false)
                },
                )
            }
            (PairingChannel.IDS + "pairing").filter { it != plan.id }.forEach {
                if (nm.getNotificationChannel(it) != null) nm.deleteNotificationChannel(it)
            }
        }
    }

    fun show(context: Context, notice: PairingNotice) {
        val nm = context.getSystemService(NotificationManager::class.java)!!
        // Runs on every show, so a channel deleted in the meantime is recreated before posting.
        val channelId = ensureChannel(context).id

        // Body / whole-card tap → main screen, reusing it if it is already on top.
        val open = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val b = Notification.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setCategory(Notification.CATEGORY_STATUS)
            .setContentIntent(open)

        when (notice) {
            is PairingNotice.EnterCode -> {
                // Inline reply for the code; answering needs no unlock.
                val remoteInput = RemoteInput.Builder(KEY_CODE)
                    .setLabel(PhoneSetupCopy.NOTIFY_INPUT_LABEL)
                    .setAllowFreeFormInput(true)
                    .build()
                // Fixed request code: each prompt reuses one broadcast PendingIntent.
                // FLAG_UPDATE_CURRENT swaps in the new extras, so a prompt with no port drops the
                // old port.
                val replyId = 1
                // Explicit intent to our receiver; mutable so the system can fill in the typed code.
                val replyIntent = Intent(context, PairingCodeReceiver::class.java).apply {
                    notice.port?.let { putExtra(EXTRA_PORT, it) }
                }
                val pi = PendingIntent.getBroadcast(
                    context,
                    replyId,
                    replyIntent,
                    PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
                val action = Notification.Action.Builder(null, PhoneSetupCopy.NOTIFY_ACTION, pi)
                    .addRemoteInput(remoteInput)
                    .setAllowGeneratedReplies(false)
                    // Semantic reply so the system treats the row as a reply.
                    .setSemanticAction(Notification.Action.SEMANTIC_ACTION_REPLY)
                // setAuthenticationRequired exists only from API 31 (S); older releases skip it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) action.setAuthenticationRequired(false)

                val body = notice.error ?: PhoneSetupCopy.NOTIFY_ENTER_TEXT
                b.setContentTitle(PhoneSetupCopy.NOTIFY_ENTER_TITLE)
                    .setContentText(body)
                    // Expand to show the whole message without opening the app.
                    .setStyle(Notification.BigTextStyle().bigText(body))
                    .setOngoing(true)
                    .setOnlyAlertOnce(false)
                    .setTimeoutAfter(INPUT_TIMEOUT_MS)
                    .addAction(action.build())
                // The subtext appears only once a code window has been found.
                if (notice.port != null) b.setSubText(PhoneSetupCopy.NOTIFY_WINDOW_FOUND)
            }

            is PairingNotice.Working -> b
                .setContentTitle(PhoneSetupCopy.NOTIFY_WORKING)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(0, 0, true)

            is PairingNotice.Done -> b
                .setContentTitle(PhoneSetupCopy.NOTIFY_DONE_TITLE)
                .setContentText(PhoneSetupCopy.NOTIFY_DONE_TEXT)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                // Success tells its own story — don't pin it to the shade.
                .setTimeoutAfter(DONE_TIMEOUT_MS)

            is PairingNotice.Problem -> b
                .setContentTitle(notice.title)
                .setContentText(PhoneSetupCopy.NOTIFY_PROBLEM_TEXT)
                .setAutoCancel(true)
        }

        // Quiet prompts post without sound or vibration.
        if (notice is PairingNotice.EnterCode && notice.quiet) {
            // Applied after the when, so it overrides the setOnlyAlertOnce(false) set on code
            // prompts. Group alerts go to a summary only, so these cards stay silent.
            b.setOnlyAlertOnce(true)
                .setGroup(QUIET_GROUP)
                .setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY)
        }
        // A failed post is logged, not thrown.
        val posted = runCatching { nm.notify(ID, b.build()) }
        // nm.notify can throw; the failure is logged and show returns normally.
        posted.exceptionOrNull()?.let { Log.w(TAG, "pairing notification not posted", it) }
        // Log the silent drops: notifications blocked for the app, or a channel below HIGH
        // importance that won't pop up.
        if (!nm.areNotificationsEnabled()) {
            // Checked after posting, and it only logs: notify gives no sign when the app's
            // notifications are off.
            Log.w(TAG, "notifications are off for Mika; the pairing notice is dropped")
        } else {
            nm.getNotificationChannel(channelId)?.let {
                // The user may have lowered the channel; that is logged, not undone.
                if (it.importance < NotificationManager.IMPORTANCE_HIGH) {
                    Log.i(TAG, "pairing channel importance ${it.importance}; it won't pop up")
                }
            }
        }
    }

    fun cancel(context: Context) {
        context.getSystemService(NotificationManager::class.java)!!.cancel(ID)
    }

    /** How long a settled "pairing succeeded" card stays before clearing itself. */
    private const val DONE_TIMEOUT_MS = 8_000L

    /** How long the "Enter code" pop-up stands before the system sheds it. */
    private const val INPUT_TIMEOUT_MS = 600_000L
}
