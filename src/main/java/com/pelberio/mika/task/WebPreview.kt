package com.pelberio.mika.task

/** What the run's web preview shows. */
enum class WebPreview(val open: Boolean) {
    /** Live frames of the agent's page. */
    Frames(true),
    /** The page is with the user (handed over or borrowed), so no frames. */
    Hidden(true),
    /** The web surface is on but no tab is shown. */
    NoPage(true),
    /** The run is not on the web surface. */
    Off(false);

    companion object {
        fun of(onWeb: Boolean, hasVisibleTab: Boolean, withUser: Boolean): WebPreview = when {
            !onWeb -> Off
            withUser -> Hidden
            !hasVisibleTab -> NoPage
            else -> Frames
        }
    }
}
