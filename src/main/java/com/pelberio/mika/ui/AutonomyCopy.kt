package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr

/** 自主执行开关的文案。 */
object AutonomyCopy {
    val GROUP: String get() = tr(R.string.autonomy_group)
    val SUBTITLE: String get() = tr(R.string.autonomy_subtitle)
    val TITLE: String get() = tr(R.string.autonomy_title)
}
