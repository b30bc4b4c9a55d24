package com.pelberio.mika.ui

/** Passes a URL on to [SignInBrowser.open]. */
class ChatGptSessionOpener(private val browser: SignInBrowser) : (String) -> Unit {
    /**
     * Lets the browser stand in wherever a (String) -> Unit callback is expected.
     */
    override fun invoke(url: String) = browser.open(url)
}
