/*
 * Builds the plans screen. It keeps a trigger snapshot, the error text and the recipe tab as
 * remembered state, and hands these same holders to the list, banners, editor host and recipe
 * generator, which write results back into them. Each resume reloads the snapshot through
 * PlanStore and calls refreshAlerts. A notification banner appears while notifications are off,
 * and an exact-alarm banner while exact scheduling is not allowed. Any error message is printed
 * below everything else.
 */
package com.pelberio.mika.ui

import android.Manifest
import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.pelberio.mika.R
import com.pelberio.mika.core.trigger.TriggerDefinition
import com.pelberio.mika.core.trigger.TriggerKind
import com.pelberio.mika.core.trigger.TriggerSnapshot
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.task.TriggerRuntime
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

@Composable
fun PlansScreen() {
    val context = LocalContext.current
    // Starts from the stored triggers only, with a null list treated as empty, until the resume
    // effect reloads it.
    val snapshot =
        remember { mutableStateOf(TriggerSnapshot(PlanStore(context).triggers().orEmpty())) }
    val acting = remember { mutableStateOf<TriggerDefinition?>(null) }
    val editing = remember { mutableStateOf<TriggerDefinition?>(null) }
    val adding = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val tab = remember { mutableStateOf(RecipeTab.All) }

    // This is read again on every recomposition rather than remembered, so the banner follows the
    // current system setting.
    val notificationsAllowed = NotificationManagerCompat.from(context).areNotificationsEnabled()
    // Computed once per context. When the context is not an Activity the let yields null, and null
    // != false is true, so the rationale counts as useful.
    val rationaleUseful = remember(context) {
        ((context as? Activity)?.let {
            ActivityCompat.shouldShowRequestPermissionRationale(it, Manifest.permission.POST_NOTIFICATIONS)
        }) != false
    }
    val givingUp = remember { mutableStateOf(false) }
    val askedInApp = remember { mutableStateOf(false) }
    // The callback ignores the granted flag and calls refreshAlerts on the snapshot whatever the
    // user answered.
    val launchNotify = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        refreshAlerts(snapshot)
    }

    // Reload plans each time the screen is resumed
    LifecycleResumeEffect(context) {
        PlanStore(context).loadSnapshotInto(snapshot)
        refreshAlerts(snapshot)
        // Nothing needs undoing on pause, so the cleanup block is empty.
        onPauseOrDispose {}
    }

    ScreenScroll {
        // Any tab other than All keeps only plans whose kind is Recipe.
        val shown = if (tab.value == RecipeTab.All) planList(snapshot)
            else planList(snapshot).filter { it.kind == TriggerKind.Recipe }
        // The branch below asks in-app the first time, and afterwards only while a rationale is
        // useful. Otherwise it opens the app's notification settings and sets givingUp, which
        // turns off shouldNudge.
        if (!notificationsAllowed) {
            NotifyBanner(
                shouldNudge = rationaleUseful && !givingUp.value,
                rationaleUseful = rationaleUseful,
                onTurnOn = {
                    if (rationaleUseful || !askedInApp.value) {
                        askedInApp.value = true
                        launchNotify.launch(Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        context.startActivity(AppNotificationSettings.intent(context))
                        givingUp.value = true
                    }
                },
            )
        }
        // Checked on each recomposition. The banner's button opens the exact-alarm settings
        // through runAction, which reloads the snapshot afterwards.
        if (!TriggerRuntime.canScheduleExact(context)) {
            ExactAlarmBanner(context, snapshot, error)
        }
        GroupCard {
            PlanList(shown, context, snapshot, acting, error)
        }
    }

    PlanEditorHost(
        editing = editing,
        adding = adding,
        context = context,
        snapshot = snapshot,
        error = error,
        tab = tab,
    )

    PlanRecipeGenerator(
        tab = tab,
        context = context,
        snapshot = snapshot,
        error = error,
    )

    // This is placed after the editor and generator hosts, so a message set by any holder of error
    // appears at the bottom.
    error.value?.let { message ->
        Spacer(Modifier.height(8.dp))
        Text(
            tr(R.string.plans_error_message, message),
            style = MikaType.caption,
            color = MikaTheme.colors.accent,
        )
    }
}
