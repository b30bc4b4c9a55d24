package com.pelberio.mika.selfcheck

import android.app.ActivityOptions
import com.pelberio.mika.core.selfcheck.Advice
import com.pelberio.mika.core.selfcheck.CheckStatus
import com.pelberio.mika.core.selfcheck.SelfCheck
import com.pelberio.mika.core.selfcheck.SelfCheckRunner
import com.pelberio.mika.core.selfcheck.SelfCheckState
import com.pelberio.mika.mikaApp
import com.pelberio.mika.offMain
import com.pelberio.mika.settings.SystemStatusMonitor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDisplayManager

/** The device self-check runs every check on the app's own port; with no device granted it says what to set up. */
@RunWith(RobolectricTestRunner::class)
class SelfCheckTest {
    @Test
    fun selfCheckRunsItsChecksAndReportsTheMissingGrants() {
        val app = mikaApp()
        val status = SystemStatusMonitor(app, app.phone.shellControl).status
        val runner = SelfCheckRunner(AndroidSelfCheck(app) { status.value })
        // The test page as the helper opens it on the agent display; the check closes it when it lets go.
        val options = ActivityOptions.makeBasic().setLaunchDisplayId(ShadowDisplayManager.addDisplay("")).toBundle()
        val page = Robolectric.buildActivity(SelfCheckTargetActivity::class.java, SelfCheckTargetActivity.intent(app), options).setup().get()
        assertFalse(page.isFinishing)
        offMain(120_000) { runner.run() }
        assertTrue(page.isFinishing)
        val s = runner.state.value
        assertEquals(SelfCheckState.Phase.Done, s.phase)
        assertTrue(s.results.none { it.status == CheckStatus.Pending || it.status == CheckStatus.Running })
        val byCheck = s.results.associateBy { it.check }
        assertEquals(CheckStatus.Fail, byCheck.getValue(SelfCheck.PERMISSIONS).status)
        assertEquals(Advice.TurnOnAccessibility, byCheck.getValue(SelfCheck.PERMISSIONS).advice)
        assertEquals(Advice.SetUpPhoneControl, byCheck.getValue(SelfCheck.HELPER).advice)
    }
}
