package com.pelberio.mika.core.uistate

import kotlinx.serialization.Serializable

/**
 * One element on a screen snapshot. [ref] is what tools name it by (`@e3` on pages, a node id on
 * the phone); [bounds] are left, top, right, bottom in 0-999 screen coordinates.
 */
@Serializable
data class UiElement(
    val ref: String,
    val bounds: List<Int>,
    val role: String = "",
    val name: String = "",
    val resourceId: String? = null,
    val value: String? = null,
    val hint: String? = null,
    val enabled: Boolean = true,
    val editable: Boolean = false,
    val focused: Boolean = false,
    val clickable: Boolean = false,
    val scrollable: Boolean = false,
) {
    val centerX: Int get() = if (bounds.size == 4) (bounds[0] + bounds[2]) / 2 else 0
    val centerY: Int get() = if (bounds.size == 4) (bounds[1] + bounds[3]) / 2 else 0

    /** Worth showing: it has a name, a value, or can be acted on. */
    val meaningful: Boolean get() = name.isNotBlank() || !value.isNullOrBlank() || clickable || editable
}
