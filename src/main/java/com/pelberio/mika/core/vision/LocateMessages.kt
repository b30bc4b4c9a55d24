package com.pelberio.mika.core.vision

import com.pelberio.mika.core.uistate.ScreenFamily

/** What the locator tells the model, in the words of the screen [family] it works on. */
class LocateMessages(family: ScreenFamily) {
    private val list = if (family == ScreenFamily.Web) "web_list_elements" else "phone_list_elements"
    private val screen = if (family == ScreenFamily.Web) "page" else "screen"

    val notFoundNext = "Read the $screen with $list and pick the element from it, or describe it differently."
    val uncorroborated = "The $screen's element list does not confirm what was seen there, so it is not used. Use $list instead."
    val visionOnly = "Found by sight only; nothing on the $screen could confirm it. Check the result after tapping."
    val checkSeen = "Check that the text seen there is the element you meant before acting on it."
    val protectedScreen = "This $screen hides its content from screenshots, so it cannot be looked at."
    val noApp = "No app is open on the screen."
    val noShot = "No screenshot of the $screen could be taken."
    val unchecked = "Whether this $screen may be looked at cannot be checked right now."
}
