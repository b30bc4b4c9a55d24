package com.pelberio.mika.core.selfcheck

import java.net.URLEncoder

/** The self-check as text to copy, and as a prefilled issue link. */
object SelfCheckReport {
    fun render(s: SelfCheckState, sanitize: (String) -> String = { it }): String = buildString {
        s.facts?.let { f ->
            appendLine("device: ${f.manufacturer} ${f.model}")
            appendLine("android: ${f.androidRelease} (SDK ${f.androidSdk}), ${f.abis.joinToString("/")}")
            appendLine("memory: ${f.memoryBytes / (1024 * 1024)} MB, screen ${f.screenWidthPx}x${f.screenHeightPx}")
            appendLine("app: ${f.appVersion} (${f.appBuild})")
            appendLine("adb: ${if (f.adbAvailable) "available" else "unavailable"}, developer options: ${if (f.developerOptionsOpen) "open" else "closed"}")
            f.phoneSetupUnavailable?.let { appendLine("phone setup: $it") }
        }
        appendLine("phase: ${s.phase.name.lowercase()}")
        for (r in s.results) {
            append("[${r.status.name.uppercase()}] ${r.check.name}")
            if (r.detail.isNotEmpty()) append(": ").append(sanitize(r.detail))
            r.advice?.let { append(" → ").append(it.name) }
            appendLine()
        }
    }.trimEnd()

    /** A new-issue link at [base] with the device facts as its body (no personal data). */
    fun issueUrl(base: String, facts: DeviceFacts?): String {
        val title = "Self-check: " + (facts?.let { "${it.manufacturer} ${it.model}, Android ${it.androidRelease}" } ?: "report")
        val body = buildString {
            appendLine("Paste the copied self-check report here.")
            facts?.let {
                appendLine()
                appendLine("- device: ${it.manufacturer} ${it.model}")
                appendLine("- android: ${it.androidRelease} (SDK ${it.androidSdk})")
                appendLine("- app: ${it.appVersion} (${it.appBuild})")
            }
        }
        fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
        return "$base?title=${enc(title)}&body=${enc(body)}"
    }
}
