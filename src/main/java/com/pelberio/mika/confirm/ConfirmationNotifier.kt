package com.pelberio.mika.confirm

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.pelberio.mika.R
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.i18n.tr

/**
 * The notification that asks the user to approve or decline one step. Both buttons carry the request's
 * key ([requestKey]), so a tap on an old card cannot answer a newer request.
 */
object ConfirmationNotifier {
    /** The intent extra the key travels in (TaskService reads it). */
    private const val EXTRA_REQUEST = "confirmation_request"

    /** One key per confirmation request: the identity of its state object. */
    fun requestKey(state: TaskState.WaitingConfirmation): Int = System.identityHashCode(state)

    /** The app's name as the launcher shows it, or the package name when it has none. */
    fun appLabel(context: Context, packageName: String): String = runCatching {
        val pm = context.packageManager
        pm.getApplicationLabel(pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA)).toString()
    }.getOrNull()?.takeIf { it.isNotBlank() } ?: packageName

    fun build(
        context: Context,
        channel: String,
        state: TaskState.WaitingConfirmation,
        service: Class<out Service>,
        approveAction: String,
        declineAction: String,
        open: PendingIntent,
        requestCodeBase: Int,
        extra: Pair<String, String>,
        quiet: Boolean,
    ): Notification {
        val key = requestKey(state)
        fun action(title: String, action: String, code: Int): Notification.Action {
            val intent = Intent(context, service).setAction(action)
                .putExtra(EXTRA_REQUEST, key)
                .putExtra(extra.first, extra.second)
            val pending = PendingIntent.getService(
                context,
                requestCodeBase + code,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            return Notification.Action.Builder(null, title, pending).build()
        }
        val body = ConfirmationCopy.body(state.request, appLabel(context, state.request.app))
        return Notification.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setCategory(Notification.CATEGORY_CALL)
            .setContentTitle(ConfirmationCopy.title(state.request))
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setContentIntent(open)
            .setOnlyAlertOnce(quiet)
            .setAutoCancel(false)
            .addAction(action(tr(R.string.confirmation_approve), approveAction, 8))
            .addAction(action(tr(R.string.confirmation_decline), declineAction, 9))
            .build()
    }
}
