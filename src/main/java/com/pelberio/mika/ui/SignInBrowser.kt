package com.pelberio.mika.ui

/** Where an account sign-in runs: the browser it opens, the way back, and the page shown at the end. */
interface SignInBrowser {
    /** Opens the sign-in [url]. */
    fun open(url: String)

    /** Brings Mika back to the front once the sign-in is over. */
    fun returnToApp()

    /** The page the local callback shows when the sign-in ends; [failure] is null on success. */
    fun page(failure: String?): String
}

/** The small HTML page shown in the browser at the end of a sign-in. */
object SignInPage {
    fun html(title: String, body: String, backLabel: String, backHref: String): String =
        """<!doctype html><html><head><meta charset="utf-8">""" +
            """<meta name="viewport" content="width=device-width,initial-scale=1">""" +
            "<title>${esc(title)}</title></head>" +
            """<body style="font-family:sans-serif;margin:2em;text-align:center">""" +
            "<h2>${esc(title)}</h2><p>${esc(body)}</p>" +
            """<p><a href="${esc(backHref)}">${esc(backLabel)}</a></p></body></html>"""

    private fun esc(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
