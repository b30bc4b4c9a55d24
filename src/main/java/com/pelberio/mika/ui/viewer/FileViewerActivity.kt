/*
 * Shows the content Uri from the launching intent in a Compose screen, and closes at once when the
 * intent carries no data. The title name and the detected kind are worked out once in onCreate,
 * outside composition.
 */
package com.pelberio.mika.ui.viewer

import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import com.pelberio.mika.i18n.AppLanguage
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.animationsOff
import com.pelberio.mika.ui.theme.appearanceDark
import com.pelberio.mika.ui.theme.systemBarsFor

/**
 * 应用内文件查看器入口。
 *
 * 入口读出 [Uri] + 文件名后探测类型，Compose 内容交给 [FileViewerScreen]。
 */
class FileViewerActivity : ComponentActivity() {
    override fun attachBaseContext(newBase: Context) {
        // 按应用语言包装 Context。
        super.attachBaseContext(AppLanguage.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        val uri = intent.data
        if (uri == null) {
            finish()
            return
        }
        // Example: with no extra and a Uri ending in /docs/a.pdf, name is a.pdf; a Uri with no
        // path gives an empty name.
        val name = intent.getStringExtra(EXTRA_NAME) ?: uri.lastPathSegment.orEmpty()
        // 探测文件类型。
        val kind = FileViewer.kindOf(this, uri, name)

        setContent {
            val dark = appearanceDark()
            // Keyed on dark, so the system bars are set again each time the appearance changes.
            LaunchedEffect(dark) { systemBarsFor(this@FileViewerActivity, dark) }
            MikaTheme(dark = dark, reduceMotion = animationsOff(this)) {
                // finish is handed over as the screen's close action.
                FileViewerScreen(uri = uri, name = name, kind = kind, ::finish)
            }
        }
    }

    companion object {
        /** 原始文件名，用于标题与类型判定。 */
        const val EXTRA_NAME = "name"
    }
}
