/*
 * Lists the sheets that About rows open by writing shared state.
 */
package com.pelberio.mika.ui

internal enum class AboutSheet {
    Update,
    Changelog,
    Feedback,
    Diagnostics
}
