package com.pelberio.mika.core.cap.web

import com.pelberio.mika.core.uistate.ScreenCheck
import com.pelberio.mika.core.uistate.ScreenDiagnosis

/** Tells what stands between the agent and a page: an HTTP error, a bot check, a sign-in, or nothing. */
object WebBarrier {
    private val CHALLENGE_FRAMES = Regex("(?i)recaptcha|hcaptcha|challenges\\.cloudflare\\.com|turnstile|geetest|captcha")

    fun classify(facts: WebFacts): ScreenCheck {
        val status = facts.httpStatus
        if (status == 403 || status == 429) {
            if (facts.frameUrls.any { CHALLENGE_FRAMES.containsMatchIn(it) }) {
                return ScreenCheck("captcha", "the site asks for a human check", barrier = true)
            }
            return ScreenCheck("blocked", "the site refused the request (HTTP $status)", barrier = true)
        }
        if (facts.frameUrls.any { CHALLENGE_FRAMES.containsMatchIn(it) }) {
            return ScreenCheck("captcha", "the page shows a human check", barrier = true)
        }
        if (status != null && status >= 400) return ScreenCheck("http_error", "the page answered HTTP $status")
        return ScreenDiagnosis.classify(facts.screen)
    }
}
