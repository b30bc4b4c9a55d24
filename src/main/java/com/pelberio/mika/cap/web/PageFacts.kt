package com.pelberio.mika.cap.web

/** What a page script tells about a field: not a field, a password of [Password.length] characters, or [Text.value]. */
sealed interface FieldValue {
    data object NotAField : FieldValue
    data class Password(val length: Int) : FieldValue
    data class Text(val value: String) : FieldValue
}

/**
 * Where a tap on an element would land, in CSS pixels: on it ([Hit]), on another element named
 * [Obscured.byName], outside the viewport, or nowhere because the element is gone.
 */
sealed interface HitResult {
    data class Hit(val x: Int, val y: Int) : HitResult
    data class Obscured(val byName: String) : HitResult
    data object Offscreen : HitResult
    data object Gone : HitResult
}

/** Page facts the screen check needs: a password field is shown, and the URLs of the page's frames. */
data class PageFacts(val passwordField: Boolean, val frameUrls: List<String>)
