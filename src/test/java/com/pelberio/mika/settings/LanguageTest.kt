package com.pelberio.mika.settings

import com.pelberio.mika.i18n.AppLanguage
import com.pelberio.mika.ui.Ui
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Settings, Language: Simplified Chinese, once chosen, is the language the Mika window's settings are shown in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1600dp")
class LanguageTest {
    @get:Rule val close = Ui.Close()

    @Test
    fun simplifiedChineseShowsTheSettingsInChinese() {
        AppLanguage.set(Ui.app, AppLanguage.SimplifiedChinese)
        Ui.mika()
        Ui.click("打开菜单")
        Ui.click("设置")
        Ui.see("语言和外观")
        Ui.see("Mika 工作时")
        Ui.click("语言和外观")
        Ui.see("简体中文")
    }
}
