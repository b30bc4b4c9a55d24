package com.pelberio.mika.task

import android.util.Log
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.replay.RouteRecorder
import com.pelberio.mika.core.tool.ToolIndex

/**
 * Stores the route recorded from a run's events, pinning the installed version of
 * each app the route visits.
 */
internal class SaveRouteAction(
    private val goal: String,
    private val events: List<RunEvent>,
    private val tools: ToolIndex,
    private val run: TaskRun,
) {
    /**
     * Failures from recording, version lookup or storing are logged and returned, never thrown.
     */
    suspend operator fun invoke(): Result<Unit> =
        runCatching {
            val route = RouteRecorder.record(goal, events, System.currentTimeMillis(), tools)
            // A null route stores nothing and still returns success.
            if (route != null) {
                // Packages whose version can't be read are left out.
                val versions = route.packages.mapNotNull { pkg ->
                    val v = runCatching {
                        run.service.packageManager.getPackageInfo(pkg, 0).versionName
                    }.getOrNull()
                    // A null versionName is dropped, the same as an unreadable package.
                    if (v != null) pkg to v else null
                }.toMap()
                run.routeStore.putReplacing(route.copy(versions = versions))
            }
        }.onFailure { Log.w("MikaTask", "route not saved", it) }
}
