package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.capsule.CapsuleMode
import com.pelberio.mika.i18n.tr

/** 悬浮胶囊设置的文案。 */
object CapsuleSettingsCopy {
    val BACKGROUND: String get() = tr(R.string.capsule_settings_background)
    val FOOTNOTE: String get() = tr(R.string.capsule_settings_footnote)
    val SUBTITLE: String get() = tr(R.string.capsule_settings_subtitle)
    val TITLE: String get() = tr(R.string.capsule_settings_title)

    fun label(mode: CapsuleMode): String =
        if (mode == CapsuleMode.Off) tr(R.string.capsule_settings_mode_off)
        else tr(R.string.capsule_settings_mode_on, tr(if (mode == CapsuleMode.Always) R.string.capsule_settings_mode_always else R.string.capsule_settings_mode_during_tasks))

    fun detail(mode: CapsuleMode): String =
        if (mode == CapsuleMode.Off) tr(R.string.capsule_settings_mode_off_detail) else tr(R.string.capsule_settings_mode_on_detail)
}
