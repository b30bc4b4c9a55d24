package com.pelberio.mika.settings

import com.pelberio.mika.core.shell.BuiltinShellStatus

/** Something that keeps Mika from working fully on this phone, shown in settings and the chat. */
sealed interface Problem {
    /** No main model is chosen. */
    data object NoModel : Problem

    /** Mika's accessibility service is not running ([state] is Off or EnabledNotRunning). */
    data class Accessibility(val state: AccessibilityState) : Problem

    /** The built-in shell helper is not running. */
    data class PhoneHelper(val helper: BuiltinShellStatus) : Problem

    /** Below Android 12: no separate screen to work on. */
    data object SystemTooOld : Problem

    /** Android 12 and 13: the background screen does not get its own input focus. */
    data object FocusMayLeak : Problem

    /** Takeover could not hand the browser over. */
    data object WebBusy : Problem

    /** Takeover could not move the app back to its screen. */
    data object MoveBackFailed : Problem

    /** Takeover could not move the app to the main screen. */
    data object MoveToMainFailed : Problem
}

/** What the phone still lacks, read from a [SystemStatus]. */
object Prerequisites {
    /** Own input focus on a second display comes with Android 14. */
    private const val OWN_FOCUS_SDK = 34

    /**
     * [problems] in the order settings shows them; [blockers] are those that stop a new task.
     */
    data class Check(val problems: List<Problem>, val blockers: List<Problem>) {
        val canStartTask: Boolean get() = blockers.isEmpty()
    }

    fun check(status: SystemStatus, hasMainModel: Boolean): Check {
        val problems = mutableListOf<Problem>()
        val blockers = mutableListOf<Problem>()
        if (!hasMainModel) Problem.NoModel.also { problems += it; blockers += it }
        if (status.accessibility != AccessibilityState.On) {
            Problem.Accessibility(status.accessibility).also { problems += it; blockers += it }
        }
        if (status.sdkInt < 31) {
            problems += Problem.SystemTooOld
        } else {
            if (status.builtinShell != BuiltinShellStatus.Running) problems += Problem.PhoneHelper(status.builtinShell)
            if (status.sdkInt < OWN_FOCUS_SDK) problems += Problem.FocusMayLeak
        }
        return Check(problems, blockers)
    }
}
