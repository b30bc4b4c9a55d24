package com.pelberio.mika.core.tool

import com.pelberio.mika.core.uistate.Surface

/** The screens one run's tools act on, and which of them the last screen tool aimed at. */
interface SurfaceLayer {
    val surfaces: List<Surface>
    /** The id of the surface calls go to when they name none. */
    val focus: String?
    fun get(id: String): Surface?
    /** Points the next calls at [id]; false when there is no such surface. */
    fun aim(id: String?): Boolean
}
