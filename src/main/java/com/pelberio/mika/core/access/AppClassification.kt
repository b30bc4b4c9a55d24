package com.pelberio.mika.core.access

/** One app's category and the classifier's short reason. */
data class AppClassification(val category: AppCategory, val reason: String)
