package com.pelberio.mika.bridge

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.ValueCallback
import com.pelberio.mika.mikaApp
import com.pelberio.mika.until
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/** The Java phone pages reach the Kotlin side through the same reflective calls they make. */
@RunWith(RobolectricTestRunner::class)
class PhoneBridgePagesTest {
    private val app = mikaApp()

    /** A static of the Java phone pages (package-private there), called as the page calls it. */
    private fun pages(name: String, vararg args: Any): Any? =
        Class.forName("cn.ka587.xingling.NativePhonePages").declaredMethods
            .first { it.name == name && it.parameterCount == args.size }
            .apply { isAccessible = true }.invoke(null, *args)

    @Test
    fun localControlStepsStatusEnableStopAndShowOnAFreshInstall() {
        assertEquals(true, pages("localExecutorAvailable"))
        // The six steps come from PhonePermissionSteps (not the page's "cannot verify" fallback); no device is granted.
        assertEquals(6, (pages("permissionSteps", app) as List<*>).size)
        assertNotEquals("无法核实本机授权，请打开权限页检查；未开放其他设置", pages("permissionSummary", app))
        assertEquals(false, pages("permissionsReady", app))
        assertEquals("本机执行未开启", pages("localExecutionStatus", app))
        assertEquals("", pages("currentDeviceId", app))
        assertEquals(false, pages("localExecution", app, true)) // enabling is refused before the steps are done
        assertEquals(true, pages("localExecution", app, false))
        assertTrue(generateSequence { shadowOf(app).nextStartedService }.any { it.action == "xingling.phone.test.STOP" })
        assertFalse(PhoneBridgeVault(app).read().optBoolean("enabled"))

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        pages("launchBridge", activity)
        assertTrue("PhoneLocalControl.show asks before enabling", ShadowDialog.getLatestDialog()?.isShowing == true)
    }

    @Test
    fun anAppUpdateTriesToRestoreTheEnabledBoundBridge() {
        PhoneBridgeVault(app).update {
            it.put("enabled", true).put("url", "http://127.0.0.1:9").put("device_token", "t1").put("device_id", "d1")
                .put("connection", JSONObject().put("state", "connected").put("persona_id", "p1"))
        }
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        // Paired, enabled and bound, so the restore gets as far as the phone steps, which no device has granted here.
        assertEquals(listOf("RUNTIME_PENDING"), ShadowLog.getLogsForTag("XinglingPhoneUpgrade").map { it.msg })
    }

    @Test
    fun pairingWithoutTheGrantedStepsRecordsTheFailureAndNeverCallsTheServer() {
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            var completed = false
            PhoneLocalControl.pairConfirmed(app, "http://${server.inetAddress.hostAddress}:${server.localPort}", "PAIR-CODE", Runnable { completed = true })
            until(10_000, "the refused pairing") { PhoneBridgeVault(app).read().optString("last_error").isNotEmpty() }
            assertFalse(completed)
            server.soTimeout = 200
            try { server.accept(); fail("pairing reached the server") } catch (_: SocketTimeoutException) {}
        }
    }

    @Test
    fun personaConnectionOperationLibraryAndPreviewsAnswerThePages() {
        // A connection for another device is ignored; the page's own call form.
        pages("acceptConnection", app, "other-device", JSONObject().put("state", "connected"))
        assertFalse(PhoneBridgeVault(app).read().has("connection"))
        // Operation templates are refused while local control is not bound to the persona.
        val lib = Class.forName("com.pelberio.mika.bridge.PhoneOperationLibrary")
        val read = lib.getMethod("read", android.content.Context::class.java, String::class.java, String::class.java, Long::class.javaPrimitiveType, String::class.java)
        val refused = runCatching { read.invoke(null, app, "dev", "persona", 1L, "android.open_wifi_settings.v1") }.exceptionOrNull()
        assertTrue(refused?.cause is IllegalStateException)

        var preview: String? = null
        Class.forName("com.pelberio.mika.bridge.PhoneProcessPreview")
            .getMethod("load", android.content.Context::class.java, String::class.java, ValueCallback::class.java)
            .invoke(null, app, UUID.randomUUID().toString(), ValueCallback<String> { preview = it })
        until(6_000, "the process preview") { preview != null }
        assertTrue(JSONObject(preview!!).has("text"))

        val chat = Robolectric.buildActivity(Activity::class.java).setup().get()
        val root = View(chat).also { chat.setContentView(it) }
        val attached = Class.forName("com.pelberio.mika.bridge.PhoneChatPreview")
            .getMethod("attach", android.content.Context::class.java, View::class.java, String::class.java).invoke(null, chat, root, "persona-1")
        (attached as AutoCloseable).close()
    }
}
