package com.pelberio.mika.about

import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr
import java.net.URLEncoder

/**
 * GitHub coordinates for releases, the update-check API and issues.
 */
object MikaLinks {
    const val REPO = "https://github.com/example-dev/Mika"
    const val REPO_LABEL = "github.com/example-dev/Mika"
    const val RELEASES = "$REPO/releases"
    const val README = "$REPO#readme"
    const val NEW_ISSUE = "$REPO/issues/new"

    /** GitHub API endpoint for the latest release. */
    const val LATEST_RELEASE_API =
        "https://api.github.com/repos/example-dev/Mika/releases/latest"

    /** The facts an issue report can carry. */
    data class Device(
        val manufacturer: String,
        val model: String,
        val androidRelease: String,
        val sdk: Int,
        val versionName: String,
        val build: String,
    )

    /**
     * Issue draft built from the device facts. The manufacturer is left out
     * when the model name already starts with it.
     */
    fun issueBody(d: Device): String {
        /**
         * An empty manufacturer matches every model and leaves just the model. The trim removes
         * the stray space when the model is empty.
         */
        val device =
            if (d.model.startsWith(d.manufacturer, ignoreCase = true)) d.model
            else "${d.manufacturer} ${d.model}"
        return tr(
            R.string.issue_body,
            device.trim(), d.androidRelease, d.sdk, d.versionName, d.build,
        )
    }

    /** Opens the repo's issue form with [issueBody] prefilled and an empty title. */
    fun issueUrl(d: Device): String =
        "$NEW_ISSUE?title=&body=${encode(issueBody(d))}"

    /**
     * URLEncoder uses form encoding, which turns spaces into "+". A literal "+" is already escaped
     * as %2B, so this swap only touches spaces, and they reach the form as %20.
     */
    private fun encode(s: String): String =
        URLEncoder.encode(s, "UTF-8").replace("+", "%20")
}
