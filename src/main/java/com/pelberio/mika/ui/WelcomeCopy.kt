package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr

/** 欢迎页的文案。 */
object WelcomeCopy {
    val FEATURE1_BODY: String get() = tr(R.string.welcome_feature1_body)
    val FEATURE1_TITLE: String get() = tr(R.string.welcome_feature1_title)
    val FEATURE2_BODY: String get() = tr(R.string.welcome_feature2_body)
    val FEATURE2_TITLE: String get() = tr(R.string.welcome_feature2_title)
    val FEATURE3_BODY: String get() = tr(R.string.welcome_feature3_body)
    val FEATURE3_TITLE: String get() = tr(R.string.welcome_feature3_title)
    val FEATURE4_BODY: String get() = tr(R.string.welcome_feature4_body)
    val FEATURE4_TITLE: String get() = tr(R.string.welcome_feature4_title)
    val LEAD: String get() = tr(R.string.welcome_lead)
    val NOTE: String get() = tr(R.string.welcome_note)
    val START: String get() = tr(R.string.welcome_start)
    val TITLE: String get() = tr(R.string.welcome_title)
}
