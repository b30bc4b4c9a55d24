package com.pelberio.mika.ui.bridge

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import com.pelberio.mika.R
import com.pelberio.mika.bridge.PhoneBridgeVault
import com.pelberio.mika.bridge.PhoneDiagnosticsActivity
import com.pelberio.mika.bridge.PhoneKnowledgeActivity
import com.pelberio.mika.bridge.PhonePersonaConnection
import com.pelberio.mika.bridge.PhonePluginSettingsActivity
import com.pelberio.mika.bridge.PhoneTaskProcessActivity
import com.pelberio.mika.capsule.CapsuleMode
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.ui.CapsuleSettingsCopy
import com.pelberio.mika.ui.StatusCopy
import com.pelberio.mika.ui.Ui
import com.pelberio.mika.ui.Ui.click
import com.pelberio.mika.ui.Ui.s
import com.pelberio.mika.ui.Ui.see
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The Kotlin pages the Java phone pages open by class name, each from the intent the Java side sends. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1400dp")
class BridgeActivitiesTest {
    @get:Rule val close = Ui.Close()

    private fun <A : Activity> open(cls: Class<A>, vararg extras: Pair<String, String>): A =
        Ui.start(cls, Intent(Ui.app, cls).apply { extras.forEach { (k, v) -> putExtra(k, v) } })

    @Test
    fun diagnosticsSelfCheckAndDeveloperOptionsBeforePermissions() {
        val a = open(PhoneDiagnosticsActivity::class.java, "page" to "selfcheck")
        see("selfcheck-start")
        Ui.shot(a, "bridge-selfcheck")
        val dev = open(PhoneDiagnosticsActivity::class.java, "page" to "developer")
        assertTrue("developer options wait for the permissions", dev.isFinishing)
        val next = shadowOf(dev).nextStartedActivity
        assertEquals(PhonePluginSettingsActivity::class.java.name, next.component?.className)
        assertEquals("permissions", next.getStringExtra("page"))
    }

    @Test
    fun pluginSettingsPages() {
        open(PhonePluginSettingsActivity::class.java, "page" to "capsule")
        click(CapsuleSettingsCopy.label(CapsuleMode.Always))
        assertEquals(CapsuleMode.Always, FeatureFlags.get(Ui.app).capsuleMode())
        open(PhonePluginSettingsActivity::class.java, "page" to "runtime")
        val before = FeatureFlags.get(Ui.app).muteTarget()
        click("work-mute-target")
        assertEquals(!before, FeatureFlags.get(Ui.app).muteTarget())
        open(PhonePluginSettingsActivity::class.java, "page" to "notifications")
        see(StatusCopy.NOTIFICATIONS)
        open(PhonePluginSettingsActivity::class.java, "page" to "apps")
        see(s(R.string.appaccess_title))
        val p = open(PhonePluginSettingsActivity::class.java, "page" to "permissions")
        see(s(R.string.settings_phone_ops))
        Ui.shot(p, "bridge-permissions")
    }

    @Test
    fun knowledgeOfTheConnectedPersonaOnly() {
        val refused = open(PhoneKnowledgeActivity::class.java, "persona_id" to "p1")
        assertTrue(refused.isFinishing)
        assertEquals("请先在手机控制中连接要查看的人设", ShadowToast.getTextOfLatestToast())
        PhoneBridgeVault(Ui.app).update { it.put("url", "http://127.0.0.1:9").put("device_id", "d1") }
        PhonePersonaConnection.accept(Ui.app, JSONObject().put("persona_id", "p1").put("state", "connected"))
        val a = open(PhoneKnowledgeActivity::class.java, "persona_id" to "p1")
        see("记忆与技能", 10000)
        see(s(R.string.memory_add))
        Ui.shot(a, "bridge-knowledge")
    }

    @Test
    fun taskProcessOfATaskNotRunHere() {
        val id = "0b7e0c1e-1111-4222-8333-944455556666"
        val a = Ui.start(PhoneTaskProcessActivity::class.java,
            Intent(Ui.app, PhoneTaskProcessActivity::class.java).putExtra("task_id", id).putExtra("show_process", true))
        Ui.until(5000, "the no-record note") {
            Ui.views(a.window.decorView).any { it is TextView && it.text.startsWith("本机暂无此任务的运行记录") }
        }
        val upper = Ui.start(PhoneTaskProcessActivity::class.java,
            Intent(Ui.app, PhoneTaskProcessActivity::class.java).putExtra("task_id", id.uppercase()).putExtra("show_process", true))
        assertTrue(upper.isFinishing)
    }
}
