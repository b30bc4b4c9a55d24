package com.pelberio.mika.core.uistate

/**
 * What finds an element again in a later reading of the same screen: its role, name, resource id,
 * centre, the last name seen before it ([afterContext]) and its hint text.
 */
data class ElementLocator(
    val role: String,
    val name: String,
    val resourceId: String?,
    val centerX: Int,
    val centerY: Int,
    val afterContext: String? = null,
    val hint: String? = null,
)
