package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr

/** 视觉定位（grounding）设置的文案。 */
object GroundingCopy {
    val GROUP: String get() = tr(R.string.grounding_group)
    val TITLE: String get() = tr(R.string.grounding_title)

    /** The grounding model in use, or that none is set. */
    fun subtitle(model: String?): String =
        if (model.isNullOrBlank()) tr(R.string.grounding_subtitle_none) else tr(R.string.grounding_subtitle, model)
}
