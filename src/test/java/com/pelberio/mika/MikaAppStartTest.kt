package com.pelberio.mika

import cn.ka587.xingling.LauncherIconEntryActivity
import cn.ka587.xingling.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A fresh install starts with MikaApp as its Application; the launcher entry opens MainActivity in the same process. */
@RunWith(RobolectricTestRunner::class)
class MikaAppStartTest {
    @Test
    fun aFreshInstallStartsMikaAppAndTheLauncherOpensMainActivity() {
        val app = mikaApp() // made from the manifest; its onCreate has run
        val entry = Robolectric.buildActivity(LauncherIconEntryActivity::class.java).setup().get()
        val next = shadowOf(entry).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertTrue(main.application === app)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4)) // the start-up work
        // Nothing configured and no device granted: no run, no capsule, no main model.
        assertTrue(app.taskState.runs.value.isEmpty())
        assertFalse(app.capsule.showing.value)
        assertEquals(null, app.providers.configFor(com.pelberio.mika.core.model.ModelRole.Main))
    }

    @Test
    fun everyMikaComponentTheManifestNamesIsAClassOfTheApp() {
        val app = mikaApp()
        val pm = app.packageManager
        val info = pm.getPackageInfo(app.packageName, android.content.pm.PackageManager.GET_ACTIVITIES or
            android.content.pm.PackageManager.GET_SERVICES or android.content.pm.PackageManager.GET_RECEIVERS)
        val named = (info.activities.orEmpty().toList() + info.services.orEmpty() + info.receivers.orEmpty()).map { it.name }
            .filter { it.startsWith("com.pelberio.mika.") }
        assertTrue(named.size > 10)
        assertEquals(emptyList<String>(), named.filter { runCatching { Class.forName(it) }.isFailure })
    }
}
