/*
 * Adjusts the self-check output by the integrated flag: integrated mode edits the report and
 * blocks external feedback.
 */
package com.pelberio.mika.bridge

object PhoneSelfCheckPresentation {
    /** 集成模式下从自检报告里去掉独立出现的 "Mika" 一词。 */
    fun report(text: String, integrated: Boolean): String =
        if (integrated) text.replace(Regex("\\bMika\\b", RegexOption.IGNORE_CASE), "") else text

    fun externalFeedbackAllowed(integrated: Boolean): Boolean = !integrated
}
