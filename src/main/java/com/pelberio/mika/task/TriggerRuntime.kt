/*
 * Runs the app's persisted triggers. Every public entry point is synchronized on this object. Each
 * one opens the JSON-backed FileTriggerStore, which recovers in-flight windows the first time it
 * is opened in a process. It then builds a fresh TriggerEngine around that store, and the engine
 * re-arms a single AlarmManager broadcast. Reminder triggers are handled locally: the text is
 * appended to the conversation and shown as a notification, with no model call. Other triggers
 * start TaskService. Their outcome then arrives keyed by window through delivered, actionFailed,
 * interrupted or checked. Every visible turn carries a runId marker built from the window key, so
 * replays never add a second copy.
 */
package com.pelberio.mika.task

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.core.agent.Turn
import com.pelberio.mika.core.trigger.ConditionOutcome
import com.pelberio.mika.core.trigger.Scheduled
import com.pelberio.mika.core.trigger.TriggerDefinition
import com.pelberio.mika.core.trigger.TriggerEngine
import com.pelberio.mika.core.trigger.TriggerSnapshot
import com.pelberio.mika.core.trigger.TriggerWindow
import com.pelberio.mika.core.trigger.TriggerWindowState
import com.pelberio.mika.core.trigger.rescheduledTo
import com.pelberio.mika.i18n.tr
import cn.ka587.xingling.MainActivity
import java.io.File
import java.time.ZoneId

/** App-wide scheduler instance: persisted store + AlarmManager arming. */
object TriggerRuntime {
    /**
     * These are the preferences file name, the key for the last seen zone id, and the flag
     * recording that the exact-alarm prompt was posted.
     */
    private const val PREFS = "triggers"
    private const val KEY_DEVICE_ZONE = "device_timezone"
    private const val PROMPTED = "exact_alarm_prompted"

    /** Recovery of in-flight windows runs once per process. */
    private var recovered = false

    /**
     * A new store is built over triggers-v3.json on every call. Recovery runs inside the first
     * call, so whichever public method runs first in a process also performs recovery.
     */
    private fun store(context: Context): FileTriggerStore =
        FileTriggerStore(File(context.filesDir, "triggers-v3.json")).also { store ->
            if (!recovered) {
                // A reminder is local-only and can be delivered now.
                // A model action may have completed before the process died;
                // never start another run for it.  Leave it Unknown and ask
                // the user to verify/retry visibly.
                store.windows()
                    .filter {
                        // These are the three in-flight states. A window still in one of them at
                        // process start never had its result recorded.
                        it.state == TriggerWindowState.Claimed ||
                            it.state == TriggerWindowState.Dispatched ||
                            it.state == TriggerWindowState.ActionDispatched
                    }
                    .forEach { window ->
                        val trigger = store.get(window.triggerId)
                        // A reminder is simply delivered again, because the marker turn stops a
                        // duplicate. If delivery throws, the window becomes Unknown and the
                        // exception's class name is stored as the reason.
                        if (trigger?.reminderText != null) {
                            runCatching { deliverReminder(context, store, trigger, window.key) }
                                .onFailure {
                                    store.mark(
                                        window.key, TriggerWindowState.Unknown, it::class.simpleName
                                    )
                                }
                        } else {
                            // The window is marked Unknown before anything is shown, so the window
                            // is never dispatched again, even if reporting fails.
                            store.mark(
                                window.key, TriggerWindowState.Unknown,
                                "process restarted before result was confirmed"
                            )
                            // If the trigger has been deleted, the window is only marked. A reply
                            // already saved in runs-v3.json means the run finished, so no
                            // unverified turn is added.
                            if (trigger != null && !hasSavedResult(context, window.key)) {
                                runCatching { reportUncertain(context, trigger, window.key) }
                                    .onFailure { Log.w("MikaTrigger", "could not report recovered task", it) }
                            }
                        }
                    }
                // The flag is set only after the whole loop. If an exception escapes the loop,
                // recovery runs again on the next call.
                recovered = true
            }
        }

    /**
     * The engine is rebuilt on every call. It is idle only when the app's task state is not busy,
     * and scheduleAlarm is routed to arm.
     */
    private fun engine(context: Context, store: FileTriggerStore): TriggerEngine = TriggerEngine(
        store = store,
        scheduleAlarm = { at -> arm(context, at) },
        isIdle = {
            !(context.applicationContext as MikaApp).taskState.busy.value
        },
        dispatch = { trigger, window ->
            if (trigger.reminderText != null) {
                deliverReminder(context, store, trigger, window.key)
            } else {
                // If TaskService cannot start, the failure is recorded as a Failed window with a
                // visible turn, then rethrown so that it still leaves dispatch.
                try {
                    TaskService.startTrigger(
                        context, trigger.goal, trigger.threadId, window.key, trigger.conditionGoal
                    )
                } catch (exception: Exception) {
                    reportStartFailure(context, store, trigger, window.key, exception)
                    throw exception
                }
            }
        },
    )

    /**
     * Deliver a reminder WITHOUT a model call: append the text to the
     * conversation and notify, then mark the window Delivered and retire
     * delivered one-shots.
     */
    private fun deliverReminder(
        context: Context,
        store: FileTriggerStore,
        trigger: TriggerDefinition,
        windowKey: String,
    ) {
        // Without reminder text the method returns at once and leaves the window's state
        // unchanged.
        val text = trigger.reminderText ?: return
        val conversations = ConversationStore.shared(context)
        // One message per run, even if we crash between append and mark:
        // the marker turn makes the replay a no-op.
        val marker = "reminder:$windowKey"
        // This scans the whole thread for the marker. If the process died after append but before
        // mark, the replay skips the append.
        val alreadyAppended = conversations.turns(trigger.threadId)
            .any { it.runId == marker }
        if (!alreadyAppended) {
            conversations.append(
                trigger.threadId,
                Turn(userText = trigger.goal, outcome = text, status = "succeeded", runId = marker),
            )
        }
        // The notification is posted even on replay. Its id comes from the window key's hash, so
        // the repeat replaces the earlier notification instead of stacking.
        notifyLocal(context, trigger.threadId, windowKey, tr(R.string.trigger_reminder), text)
        // The window is marked Delivered only after the turn is appended, so a crash in between
        // leaves it in flight for recovery.
        store.mark(windowKey, TriggerWindowState.Delivered)
        store.retireDeliveredOneShots()
    }

    /**
     * Marks the window Failed and leaves a visible thread turn and local
     * notification when a scheduled action could not start.
     */
    private fun reportStartFailure(
        context: Context,
        store: FileTriggerStore,
        trigger: TriggerDefinition,
        windowKey: String,
        exception: Exception,
        resetCondition: Boolean = false,
    ) {
        // The body is fetched first so the same text goes to both the turn and the notification.
        val body = tr(R.string.trigger_not_started_body)
        Log.w("MikaTrigger", "scheduled task could not start", exception)
        store.mark(windowKey, TriggerWindowState.Failed, tr(R.string.trigger_start_failed))
        // This re-reads the stored trigger and clears lastConditionMet. The next true check then
        // counts as a fresh edge and retries the action.
        if (resetCondition) {
            store.get(trigger.id)?.let {
                store.upsert(it.copy(lastConditionMet = false))
            }
        }
        val conversations = ConversationStore.shared(context)
        // The marker makes the failure turn appear once per window, however many times this is
        // called.
        val marker = "schedule-failed:$windowKey"
        if (conversations.turns(trigger.threadId).none { it.runId == marker }) {
            conversations.append(
                trigger.threadId,
                Turn(
                    userText = trigger.goal,
                    outcome = body,
                    status = "failed",
                    runId = marker,
                ),
            )
        }
        // The notification is posted even when the turn already existed.
        notifyLocal(
            context, trigger.threadId, windowKey, tr(R.string.trigger_not_started), body,
        )
    }

    /**
     * True when a stored run for this window has a durable reply; otherwise
     * the outcome needs verification by the user.
     */
    private fun hasSavedResult(context: Context, windowKey: String): Boolean =
        FileRunStateStore(File(context.filesDir, "runs-v3.json"))
            .all()
            .any { it.triggerWindowKey == windowKey && it.reply != null }

    /**
     * Used when a model run's result cannot be confirmed. It adds one "unverified" turn per window
     * and a notification.
     */
    private fun reportUncertain(context: Context, trigger: TriggerDefinition, windowKey: String) {
        val body = tr(R.string.trigger_interrupted_body)
        val conversations = ConversationStore.shared(context)
        val marker = "schedule-uncertain:$windowKey"
        if (conversations.turns(trigger.threadId).none { it.runId == marker }) {
            conversations.append(
                trigger.threadId,
                Turn(trigger.goal, body, status = "unverified", runId = marker),
            )
        }
        notifyLocal(context, trigger.threadId, windowKey, tr(R.string.trigger_unconfirmed), body)
    }

    /**
     * Posts a local notification whose intent opens (or resumes) the thread.
     */
    private fun notifyLocal(
        context: Context,
        threadId: String,
        reference: String,
        title: String,
        body: String,
    ) {
        // The channels are ensured before building, because the builder names the "task_result_v2"
        // channel.
        val notifications = context.getSystemService(NotificationManager::class.java)!!
        TaskService.ensureChannels(context)
        // The request code is the reference's hash, so different windows normally get separate
        // PendingIntents. FLAG_UPDATE_CURRENT refreshes the thread extra when the same code is
        // reused.
        val open = PendingIntent.getActivity(
            context,
            reference.hashCode(),
            Intent(context, MainActivity::class.java)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
                .putExtra("open_conversation", threadId),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // With notifications disabled nothing is posted, but the caller's turn is already in the
        // thread. Posting errors are logged, not thrown.
        if (notifications.areNotificationsEnabled()) {
            runCatching {
                notifications.notify(
                    reference.hashCode(),
                    Notification.Builder(context, "task_result_v2")
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setStyle(Notification.BigTextStyle().bigText(body))
                        .setContentIntent(open)
                        .setAutoCancel(true)
                        .build(),
                )
            }.onFailure { Log.w("MikaTrigger", "reminder notification failed", it) }
        }
    }

    /**
     * Opening the store here can also trigger first-call recovery.
     */
    @Synchronized fun list(context: Context): List<TriggerDefinition> = store(context).all()

    @Synchronized fun snapshot(context: Context): TriggerSnapshot =
        store(context).let { TriggerSnapshot(it.all(), it.windows()) }

    /**
     * The definition is saved and the alarm re-armed before the permission check, so scheduling
     * never depends on the prompt.
     */
    @Synchronized fun schedule(context: Context, definition: TriggerDefinition): Scheduled {
        val store = store(context)
        store.upsert(definition)
        engine(context, store).rearm(System.currentTimeMillis())
        val granted = canScheduleExactly(context)
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Whether to prompt comes from ExactAlarmGuide, given the grant and the stored flag. A
        // prompt is only attempted when it says so.
        val prompted = if (ExactAlarmGuide.shouldPrompt(granted, prefs.getBoolean(PROMPTED, false))) {
            promptExactAlarm(context)
        } else {
            false
        }
        // The flag is saved only when the notification was actually posted. If notifications are
        // off, the next schedule call tries again.
        if (prompted) {
            // Once per install: a declining user must not be re-badgered.
            prefs.edit().putBoolean(PROMPTED, true).apply()
        }
        return Scheduled(granted, prompted)
    }

    /**
     * This starts the system exact-alarm screen for this package. NEW_TASK allows a non-activity
     * context.
     */
    fun openExactAlarmSettings(context: Context) = context.startActivity(exactAlarmSettings(context))

    fun exactAlarmSettings(context: Context): Intent =
        Intent(
            Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
            Uri.parse("package:${context.packageName}"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * Turn the silent inexact fallback into an explicit user-owned decision.
     * Returns whether the notification pointing to the system setting was posted.
     */
    private fun promptExactAlarm(context: Context): Boolean {
        // Returns false without posting when the app's notifications are disabled.
        val notifications = context.getSystemService(NotificationManager::class.java)!!
        if (!notifications.areNotificationsEnabled()) return false
        TaskService.ensureChannels(context)
        // PROMPTED's hash serves as both the request code and the notification id, so a second
        // prompt replaces the first.
        val pending = PendingIntent.getActivity(
            context,
            PROMPTED.hashCode(),
            exactAlarmSettings(context),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return runCatching {
            notifications.notify(
                PROMPTED.hashCode(),
                Notification.Builder(context, "task_result_v2")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(ExactAlarmGuide.TITLE)
                    .setContentText(ExactAlarmGuide.BODY)
                    .setStyle(Notification.BigTextStyle().bigText(ExactAlarmGuide.BODY))
                    .setContentIntent(pending)
                    .setAutoCancel(true)
                    .build(),
            )
        }.onFailure { Log.w("MikaTrigger", "exact alarm prompt failed", it) }.isSuccess
    }

    /**
     * Re-arms from the stored state at the current time without changing any trigger.
     */
    @Synchronized fun rearm(context: Context) {
        engine(context, store(context)).rearm(System.currentTimeMillis())
    }

    /** Re-project floating triggers after a real wall/timezone change. */
    @Synchronized fun syncTimeZone(context: Context) {
        // The current zone is saved before the comparison. A first run (previous is null)
        // therefore only records the zone.
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val current = ZoneId.systemDefault().id
        val previous = prefs.getString(KEY_DEVICE_ZONE, null)
        prefs.edit().putString(KEY_DEVICE_ZONE, current).apply()
        // Re-projection runs only on a real change. For example, previous "Europe/Paris" and
        // current "Asia/Tokyo" calls rezone with the old id string and the new ZoneId.
        if (previous != null && previous != current) {
            engine(context, store(context))
                .rezone(System.currentTimeMillis(), previous, ZoneId.of(current))
        }
    }

    @Synchronized fun fire(context: Context) {
        // Hands the current time to the engine, which decides which windows are due.
        engine(context, store(context)).fire(System.currentTimeMillis())
    }

    /**
     * For an unknown id only the re-arm happens.
     */
    @Synchronized fun reschedule(context: Context, id: String, nextAtMs: Long) {
        val store = store(context)
        store.get(id)?.let { store.upsert(it.rescheduledTo(nextAtMs)) }
        engine(context, store).rearm(System.currentTimeMillis())
    }

    /**
     * The window is marked Delivered, delivered one-shots are retired, and then the alarm is
     * re-armed.
     */
    @Synchronized fun delivered(context: Context, key: String) {
        val store = store(context)
        store.mark(key, TriggerWindowState.Delivered)
        store.retireDeliveredOneShots()
        engine(context, store).rearm(System.currentTimeMillis())
    }

    /**
     * Reports for a window key that is no longer stored are ignored. The stored reason is cut to
     * 160 characters.
     */
    @Synchronized fun actionFailed(context: Context, key: String, reason: String) {
        val store = store(context)
        if (store.windows().none { it.key == key }) return
        store.mark(key, TriggerWindowState.Failed, reason.take(160))
        engine(context, store).rearm(System.currentTimeMillis())
    }

    @Synchronized fun interrupted(context: Context, key: String, reason: String) {
        val store = store(context)
        // The window is marked Unknown before the lookup. The user is told only when both the
        // window and its trigger still exist and no reply was saved.
        store.mark(key, TriggerWindowState.Unknown, reason)
        store.windows().firstOrNull { it.key == key }?.let { window ->
            store.get(window.triggerId)?.let { trigger ->
                if (!hasSavedResult(context, key)) {
                    runCatching { reportUncertain(context, trigger, key) }
                        .onFailure { Log.w("MikaTrigger", "could not report interrupted task", it) }
                }
            }
        }
        engine(context, store).rearm(System.currentTimeMillis())
    }

    /** Records a condition check; the action starts only on a false-to-true edge. */
    @Synchronized fun checked(
        context: Context,
        key: String,
        goal: String,
        threadId: String,
        outcome: ConditionOutcome,
    ) {
        val store = store(context)
        // Only a window still in Dispatched accepts a check. A late or repeated report for a
        // window that has moved on is dropped.
        val window = store.windows().firstOrNull { it.key == key && it.state == TriggerWindowState.Dispatched } ?: return
        // An error fails the window but leaves lastConditionMet as it was, so the next check
        // compares against the older value.
        if (outcome is ConditionOutcome.Error) {
            store.mark(window.key, TriggerWindowState.Failed, outcome.reason)
            return
        }
        // Any outcome that is not Error is treated as Checked.
        val checked = outcome as ConditionOutcome.Checked
        val trigger = store.get(window.triggerId) ?: return
        // A null lastConditionMet counts as false. Previous false and met true starts the action.
        // Previous true and met true is skipped as condition_unchanged. Met false is skipped as
        // condition_not_met and stores false.
        val previous = trigger.lastConditionMet == true
        store.upsert(trigger.copy(lastConditionMet = checked.met))
        if (checked.met && !previous) {
            // The window moves to ActionDispatched before starting. The action run gets a null
            // condition goal, so it performs the action instead of checking again.
            store.mark(window.key, TriggerWindowState.ActionDispatched)
            try {
                TaskService.startTrigger(context, goal, threadId, key, null)
            } catch (exception: Exception) {
                reportStartFailure(
                    context, store, trigger, window.key, exception, resetCondition = true,
                )
            }
        } else {
            // `lastConditionMet` stays true until the condition clears, so a
            // later return to true is still one edge, not every interval.
            store.mark(window.key, TriggerWindowState.Skipped, if (previous) "condition_unchanged" else "condition_not_met")
        }
    }

    /**
     * Returns whatever the engine reports for the enable or disable.
     */
    @Synchronized fun setEnabled(context: Context, id: String, enabled: Boolean): Boolean {
        val store = store(context)
        return engine(context, store).setEnabled(id, enabled, System.currentTimeMillis())
    }

    @Synchronized fun remove(context: Context, id: String) {
        val store = store(context)
        // The trigger is removed first, so the re-arm no longer counts it.
        store.remove(id)
        engine(context, store).rearm(System.currentTimeMillis())
    }

    @Synchronized fun runNow(context: Context, id: String) {
        val store = store(context)
        // Both failures throw IllegalStateException with a translated message: one for a deleted
        // trigger, one when no window can be claimed.
        val trigger = store.get(id) ?: error(tr(R.string.trigger_deleted))
        val window = store.claimNow(id, System.currentTimeMillis())
            ?: error(tr(R.string.trigger_busy))
        try {
            if (trigger.reminderText != null) {
                deliverReminder(context, store, trigger, window.key)
            } else {
                TaskService.startTrigger(context, trigger.goal, trigger.threadId, window.key, trigger.conditionGoal)
                // Dispatched is set only after the start succeeds. Reminders get their Delivered
                // mark inside deliverReminder.
                store.mark(window.key, TriggerWindowState.Dispatched)
            }
        } catch (exception: Exception) {
            reportStartFailure(context, store, trigger, window.key, exception)
            throw exception
        } finally {
            // The alarm is re-armed whether the run started or threw.
            engine(context, store).rearm(System.currentTimeMillis())
        }
    }

    /** True when the OS will honor the requested instant exactly. */
    fun canScheduleExactly(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            context.getSystemService(AlarmManager::class.java)!!.canScheduleExactAlarms()

    /**
     * A fixed request code of 0 and one action give a single alarm slot. Each call replaces the
     * previous alarm, and a null time leaves none set.
     */
    private fun arm(context: Context, at: Long?) {
        val alarms = context.getSystemService(AlarmManager::class.java)!!
        val pending = PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, TriggerAlarmReceiver::class.java).setAction(ACTION),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // The alarm is cancelled first, so a null time clears any pending alarm.
        alarms.cancel(pending)
        if (at != null) {
            // Without exact-alarm permission fall back to an inexact alarm;
            // canScheduleExactly() reports which path is taken.
            if (canScheduleExactly(context)) {
                // This path needs exact-alarm permission, which is always treated as granted below
                // Android S.
                alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
            } else {
                // Without that permission the alarm is inexact and may fire later than at.
                alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
            }
        }
    }

    /**
     * The receiver's intent carries this action, so PendingIntent matching finds the same alarm on
     * each call.
     */
    private const val ACTION = "com.pelberio.mika.task.TRIGGER_ALARM"
}
