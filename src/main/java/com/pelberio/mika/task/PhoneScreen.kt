/*
 * Connects the task to the phone screen by passing every argument, unchanged and in the same
 * order, to TaskRun.executeConnectPhone and returning the ScreenPort it produces. No checks are
 * added here, so the nullable connection, binder, death recipient, dispatcher, access and mute
 * values reach that call exactly as given.
 */
package com.pelberio.mika.task

import android.os.IBinder
import android.util.DisplayMetrics
import com.pelberio.mika.cap.phone.shell.ShellBinding
import com.pelberio.mika.core.access.AppAccessPolicy
import com.pelberio.mika.core.cap.phone.OperatingPace
import com.pelberio.mika.core.knowledge.GuideCatalog
import com.pelberio.mika.core.resource.ResourceScope
import com.pelberio.mika.core.tool.ToolDispatcher
import com.pelberio.mika.core.uistate.AppAccessScreenPort
import com.pelberio.mika.core.uistate.ScreenPort
import com.pelberio.mika.settings.AppAccessStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Suspends for as long as executeConnectPhone does, and any exception it throws reaches the
 * caller.
 */
internal suspend fun phoneScreen(connection: ShellBinding?, run: TaskRun, shellDeath: IBinder.DeathRecipient?, shellBinder: IBinder?, side: CoroutineScope, metrics: DisplayMetrics, taskAccess: AppAccessPolicy, phone: TaskRun.PhoneSide?, states: DeviceStateWatcher, shellUp: MutableStateFlow<Boolean>, resources: ResourceScope, dispatcher: ToolDispatcher?, accessGuard: AppAccessScreenPort?, appAccess: AppAccessStore?, mute: AudioMute?, pace: OperatingPace, skills: GuideCatalog): ScreenPort = TaskRun.executeConnectPhone(connection, run, shellDeath, shellBinder, side, metrics, taskAccess, phone, states, shellUp, resources, dispatcher, accessGuard, appAccess, mute, pace, skills)
