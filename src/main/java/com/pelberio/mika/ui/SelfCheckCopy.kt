package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.core.selfcheck.CheckResult
import com.pelberio.mika.core.selfcheck.CheckStatus
import com.pelberio.mika.core.selfcheck.SelfCheck
import com.pelberio.mika.i18n.tr

/** 自检页的文案。 */
object SelfCheckCopy {
    fun name(check: SelfCheck): String = when (check) {
        SelfCheck.DEVICE -> tr(R.string.selfcheck_device)
        SelfCheck.PERMISSIONS -> tr(R.string.selfcheck_permissions)
        SelfCheck.HELPER -> tr(R.string.selfcheck_helper)
        SelfCheck.VIRTUAL_DISPLAY -> tr(R.string.selfcheck_virtual_display)
        SelfCheck.APP_LAUNCH -> tr(R.string.selfcheck_app_launch)
        SelfCheck.SCREEN_READING -> tr(R.string.selfcheck_screen_reading)
        SelfCheck.ACTIONS -> tr(R.string.selfcheck_actions)
        SelfCheck.STAYS_ALIVE -> tr(R.string.selfcheck_stays_alive)
        SelfCheck.MAIN_SCREEN -> tr(R.string.selfcheck_main_screen)
        SelfCheck.BROWSER -> tr(R.string.selfcheck_browser)
        SelfCheck.SANDBOX -> tr(R.string.selfcheck_sandbox)
        SelfCheck.APP_COPIES -> tr(R.string.selfcheck_app_copies)
        else -> check.name
    }

    /** A result's second line: what was seen. */
    fun line(r: CheckResult): String = r.detail

    fun status(s: CheckStatus): String = when (s) {
        CheckStatus.Pass -> tr(R.string.selfcheck_status_pass)
        CheckStatus.Partial -> tr(R.string.selfcheck_status_partial)
        CheckStatus.Fail -> tr(R.string.selfcheck_status_fail)
        CheckStatus.Skipped -> tr(R.string.selfcheck_status_skipped)
        CheckStatus.Running -> tr(R.string.selfcheck_status_running)
        CheckStatus.Pending -> tr(R.string.selfcheck_status_pending)
        else -> s.toString()
    }
}
