package com.pelberio.mika.core.access

/** One app's category and the classifier's short reason; [userConfirmed] when the user set the category. */
data class AppClassification(val category: AppCategory, val reason: String = "", val userConfirmed: Boolean = false)
