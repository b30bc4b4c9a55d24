package com.pelberio.mika.core.cap.web

/** A point on a page: an element ref of a snapshot, or pixel coordinates. */
sealed class WebPoint {
    data class Ref(val ref: String, val snapshotId: String) : WebPoint()
    data class Xy(val x: Int, val y: Int) : WebPoint()
}
