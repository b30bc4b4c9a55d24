/*
 * Hosts the phone-side self-check and developer-options pages in one activity, picking between
 * them from the "page" intent extra. onCreate takes a UI protection handle and builds the status
 * monitor before anything else. Both therefore exist even when the developer page redirects to the
 * permissions page and finishes early. The monitor samples only between onStart and onStop,
 * onResume forces a refresh, and the self-check page just collects its status flow. The protection
 * handle is released in onDestroy.
 */
package com.pelberio.mika.bridge

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.pelberio.mika.MikaApp
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.settings.SystemStatusMonitor
import com.pelberio.mika.ui.DeveloperOptionsScreen
import com.pelberio.mika.ui.SelfCheckScreen
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.systemBarsFor

/**
 * 手机侧自检 / 开发者选项：按 `extras.page` 分派，`selfcheck` 显示 [SelfCheckScreen]，
 * 其余显示 [DeveloperOptionsScreen]。
 *
 * 自检数据由 [monitor] 提供——onStart/onStop 开关采样，onResume 手动 refresh。
 */
class PhoneDiagnosticsActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast assumes the application object is MikaApp; any other application class throws
        // ClassCastException here.
        val app = application as MikaApp
        // 页面存续期间保持界面保护，onDestroy 时释放
        protectedUi = app.appAccess.protectUi()
        monitor = SystemStatusMonitor(this, app.phone.shellControl)
        val page = intent.getStringExtra("page")
        // 开发者选项页要求权限已就绪，否则转到权限引导页
        if (page == "developer" && !PhonePermissionSteps.ready(this)) {
            startActivity(
                Intent(this, PhonePluginSettingsActivity::class.java)
                    .putExtra("page", "permissions"),
            )
            finish()
            return
        }
        setContent {
            MikaTheme {
                val darkTheme = MikaTheme.colors.isDark
                // Keyed on darkTheme, so the system bar styling is reapplied whenever the theme
                // switches between light and dark.
                LaunchedEffect(darkTheme) { systemBarsFor(this@PhoneDiagnosticsActivity, darkTheme) }
                if (page == "selfcheck") {
                    val status by monitor.status.collectAsState()
                    SelfCheckScreen(
                        status = status,
                        onBack = ::finish,
                    )
                } else {
                    val flags = remember { FeatureFlags.get(this@PhoneDiagnosticsActivity) }
                    // speed is a local snapshot: onSpeed writes the flag, then re-reads
                    // speedFlags, so the screen shows what was stored rather than the value passed
                    // in.
                    var speed by remember { mutableStateOf(flags.speedFlags()) }
                    DeveloperOptionsScreen(
                        speed = speed,
                        onSpeed = { f -> flags.setSpeed(f); speed = flags.speedFlags() },
                        onBack = ::finish,
                    )
                }
            }
        }
    }

    /**
     * Set only once start has run, so onStop calls stop only on a monitor that was started.
     */
    private var monitoring = false

    override fun onStart() {
        super.onStart()
        monitor.start()
        monitoring = true
    }

    override fun onResume() {
        super.onResume()
        monitor.refresh()
    }

    override fun onStop() {
        if (monitoring) { monitor.stop(); monitoring = false }
        super.onStop()
    }

    override fun onDestroy() {
        protectedUi?.close()
        super.onDestroy()
    }

    private var protectedUi: AutoCloseable? = null
    private lateinit var monitor: SystemStatusMonitor
}
