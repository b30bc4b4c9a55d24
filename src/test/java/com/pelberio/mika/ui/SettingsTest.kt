package com.pelberio.mika.ui

import androidx.compose.ui.semantics.SemanticsProperties
import com.pelberio.mika.R
import com.pelberio.mika.i18n.AppLanguage
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.settings.NetProxyStore
import com.pelberio.mika.ui.Ui.click
import com.pelberio.mika.ui.Ui.has
import com.pelberio.mika.ui.Ui.s
import com.pelberio.mika.ui.Ui.see
import com.pelberio.mika.ui.Ui.type
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Settings from the chat drawer: every page opens from its row and back returns to the page it came from. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1600dp")
class SettingsTest {
    @get:Rule val close = Ui.Close()

    /** Opens [row], waits until [shown] is on screen and [left] is not, then goes back to [left]. */
    private fun visit(row: String, left: String, shown: String? = null, then: () -> Unit = {}) {
        click(row)
        Ui.until(5000, "page $row") { !has(left) && (shown == null || has(shown)) }
        then()
        Ui.back()
        see(left)
    }

    @Test
    fun eachPageOpensAndComesBack() {
        val a = Ui.mika()
        Ui.drawer(R.string.drawer_settings)
        see("settings-status")
        Ui.shot(a, "mika-settings")
        visit(s(R.string.settings_during_work), "settings-status", "work-keep-screen-on") {
            val before = FeatureFlags.get(Ui.app).keepScreenOn()
            click("work-keep-screen-on")
            assertEquals(!before, FeatureFlags.get(Ui.app).keepScreenOn())
        }
        for (row in listOf(s(R.string.settings_phone_ops), CapsuleSettingsCopy.TITLE, s(R.string.settings_language_appearance),
            StatusCopy.NOTIFICATIONS, s(R.string.appaccess_title))) visit(row, "settings-status")
        click(s(R.string.settings_advanced))
        val advanced = s(R.string.settings_recovery)
        see(advanced)
        visit(s(R.string.settings_sandbox), advanced)
        click(advanced)
        visit(s(R.string.selfcheck_title), s(R.string.selfcheck_row_sub), "selfcheck-start")
        Ui.back()
        if (has(s(R.string.settings_developer))) visit(s(R.string.settings_developer), advanced, RunMetricsCopy.STATS_TITLE)
        Ui.back()
        see("settings-status")
    }

    @Test
    fun aProxyIsSetWhenNoneIsStored() {
        Ui.mika()
        Ui.drawer(R.string.drawer_settings)
        click(s(R.string.settings_advanced))
        click(NetProxyCopy.TITLE)
        type("net-proxy-input", "http://127.0.0.1:8080")
        click(s(R.string.save))
        Ui.until(5000, "the saved proxy") { has("127.0.0.1:8080") }
        assertEquals("http://127.0.0.1:8080", NetProxyStore.get(Ui.app).load())
        NetProxyStore.get(Ui.app).set("")
    }

    @Test
    fun aLanguageAppliesAtOnce() {
        Ui.mika()
        Ui.drawer(R.string.drawer_settings)
        click(s(R.string.settings_language_appearance))
        // Robolectric's restart lays the new window out at once only with frames running unpaused.
        org.robolectric.shadows.ShadowChoreographer.setPaused(false)
        click(s(R.string.language_japanese))
        org.robolectric.shadows.ShadowChoreographer.setPaused(true)
        val ja = AppLanguage.resources(Ui.app)
        Ui.until(5000, "the window in Japanese") { has(ja.getString(R.string.appearance_title)) }
        val row = generateSequence(Ui.find(ja.getString(R.string.language_japanese))) { it.parent }
            .first { SemanticsProperties.Selected in it.config }
        assertEquals(true, row.config[SemanticsProperties.Selected])
        AppLanguage.set(Ui.app, AppLanguage.System)
    }
}
