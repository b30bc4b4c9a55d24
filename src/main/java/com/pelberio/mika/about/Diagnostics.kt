/*
 * Turns a DiagnosticsSnapshot into a plain-text report with bracketed sections for app, device,
 * phone control, recovery, models, optional speech, recent runs and update, then passes the whole
 * text through sanitize before returning it. render writes key/value lines with local helpers and
 * hands the phone section to a StringBuilder extension. That extension reads both the setup info
 * and the phone readings, and gets step progress from PhoneSetupFlow.view. Every relative time is
 * measured against the snapshot's generatedAtMs through ago. sanitize runs its regexes in a fixed
 * order and finishes with Redactor.pageData.
 */
package com.pelberio.mika.about

import com.pelberio.mika.core.record.Redactor
import com.pelberio.mika.core.shell.BuiltinShellStatus
import com.pelberio.mika.core.shell.HelperRestart
import com.pelberio.mika.core.shell.PairingDiscovery
import com.pelberio.mika.core.shell.PhoneSetupFlow
import com.pelberio.mika.core.shell.RecoveryCapability
import com.pelberio.mika.core.shell.RecoveryConsent
import com.pelberio.mika.core.shell.SetupStep
import com.pelberio.mika.settings.AccessibilityState
import java.net.URI
import java.time.Instant
import java.time.temporal.ChronoUnit

/**
 * 把 [DiagnosticsSnapshot] 渲染成一份纯文本诊断信息。
 *
 * 输出在返回前经 [sanitize] 脱敏（IP、端口、邮箱、密钥赋值，再经 `core.record.Redactor`）。
 */
object Diagnostics {

    const val HEADER = "Mika 诊断信息 / Mika diagnostics"

    /** 自由文本（如最近错误）的截断上限。 */
    private const val MAX_ERROR = 200

    /** 裸 IPv4（可带 `:port`）→ `<ip>`。在 [sanitize] 中先于端口替换。 */
    private val IP = Regex("\\b\\d{1,3}(\\.\\d{1,3}){3}\\b(:\\d{1,5})?")

    /** 裸 IPv6（可带 `%zone` 与 `:port`）→ `<ip>`。须先于端口替换。 */
    private val IPV6 = Regex("\\[?(?:\\b(?:[0-9A-Fa-f]{1,4}:){4,7}[0-9A-Fa-f]{1,4}\\b|[0-9A-Fa-f]{0,4}::[0-9A-Fa-f:]*[0-9A-Fa-f])(?:%\\w+)?\\]?(:\\d{1,5})?")

    /** 显式端口标记（`port 5555` / `port=5555`）→ `port <n>`。 */
    private val PORT = Regex("(?i)\\bport\\s*[=:]?\\s*\\d{2,5}\\b")

    /** 误入的邮箱 → `<email>`。 */
    private val EMAIL = Regex("[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}")

    /** `key`/`password` 等键后的赋值/冒号形式，值抹为 `***`。 */
    private val SECRET_PAIR = Regex("(?i)\\b(api[_-]?key|key|token|secret|password|passwd|authorization|cookie)\\b(\\s*[=:]\\s*)\\S+")

    /**
     * The built text is trimmed and given exactly one trailing newline before sanitize runs, so
     * trailing blank lines from the last section do not reach the output.
     */
    fun render(s: DiagnosticsSnapshot): String = sanitize(buildString {
        // section writes a blank line before each bracketed name, which is what separates sections
        // in the output.
        fun line(k: String, v: String) { appendLine("$k: $v") }
        fun section(name: String) { appendLine(); appendLine("[$name]") }

        appendLine("xingling 诊断信息 / xingling diagnostics")
        // Truncating to minutes zeroes seconds and milliseconds, and Instant.toString prints the
        // result in UTC ISO-8601 form.
        line("generated", Instant.ofEpochMilli(s.generatedAtMs).truncatedTo(ChronoUnit.MINUTES).toString())

        section("App")
        line("version", "${s.app.versionName} (build ${s.app.build})")
        line("installer", s.app.installer ?: "unknown")
        line("language", s.app.language)

        section("Device")
        val d = s.device
        // The prefix check ignores case, so manufacturer "Acme" with model "acme X1" prints "acme
        // X1", while model "X1" prints "Acme X1".
        line("model", if (d.model.startsWith(d.manufacturer, ignoreCase = true)) d.model else "${d.manufacturer} ${d.model}")
        line("android", "${d.androidRelease} (SDK ${d.sdk})")
        line("abi", d.abis.joinToString(", ").ifEmpty { "unknown" })
        val sandbox = d.sandbox
        // Support depends only on the exact "arm64-v8a" entry being in the ABI list; the sandbox
        // value is appended in both branches.
        line(
            "arm64 sandbox",
            if ("arm64-v8a" in d.abis) "supported ($sandbox)" else "not supported ($sandbox)",
        )

        section("Phone control")
        phone(s)

        section("Recovery")
        val r = s.recovery
        // Writes one line per capability in enum order, each combining the user's wish and the
        // applied state.
        RecoveryCapability.entries.forEach { cap -> line(recoveryName(cap), consent(r.consent, cap)) }
        line("write secure settings", if (r.writeSecureSettings) "granted" else "not granted")
        line(
            "battery optimization",
            when (r.ignoringBatteryOptimizations) {
                // null means the state could not be read, and it is shown apart from an explicit
                // false.
                true -> "unrestricted"
                false -> "restricted"
                null -> "unreadable"
            },
        )
        line("last reboot restore", r.lastRestore ?: "none")
        val h = r.helperRestores
        line(
            "restored by helper",
            if (h == null) {
                "never"
            } else {
                // A timestamp of zero or less counts as never restored; for example, 3,600,000 ms
                // elapsed with recent = 2 gives "1h ago, 2 recently".
                val lastOk = if (h.lastRestoredAtMs > 0) {
                    "${ago(s.generatedAtMs - h.lastRestoredAtMs)}, ${h.recent} recently"
                } else {
                    "never"
                }
                // The backoff suffix is independent of the restore part, so "never, backed off 5m
                // ago" is possible.
                val backoff = if (h.gaveUpAtMs > 0) {
                    ", backed off ${ago(s.generatedAtMs - h.gaveUpAtMs)}"
                } else {
                    ""
                }
                lastOk + backoff
            },
        )
        // With no recorded loss the line reads "ok"; otherwise it shows the loss name lowercased
        // plus the time since it happened.
        r.lastA11yLoss?.let { le ->
            line("accessibility on start", "${le.loss.lowercase()} ${ago(s.generatedAtMs - le.atMs)}")
        } ?: line("accessibility on start", "ok")

        section("Models")
        val m = s.models
        line("providers", if (m.providers.isEmpty()) "none" else "${m.providers.size}")
        // Only the host of each base URL is shown, so paths and query strings stay out of the
        // report; the listed-model count appears only when it is known.
        m.providers.forEach { p ->
            appendLine("- ${p.kind} ${host(p.baseUrl)}${p.listedModels?.let { " ($it models listed)" }.orEmpty()}")
        }
        // A missing main model reads "not set", while missing vision or light models read "off".
        line("main", m.main?.let { "${it.model} @ ${host(it.baseUrl)}" } ?: "not set")
        line("vision", m.vision?.let { "${it.model} @ ${host(it.baseUrl)}" } ?: "off")
        line("light", m.light?.let { "${it.model} @ ${host(it.baseUrl)}" } ?: "off")
        line("ChatGPT sign-in", s.models.chatGptSignedIn.yes())
        // Both failure lines share one format: time since the failure, the kind, the code only
        // when present, and the detail only when not blank, cut to 200 characters.
        s.models.chatGptLastFailure?.let { f ->
            line(
                "ChatGPT last sign-in failure",
                "${ago(s.generatedAtMs - f.atMs)}: ${f.kind}" +
                    (f.code?.let { " (code $it)" }.orEmpty()) +
                    (if (f.detail.isBlank()) null else " — ${f.detail.take(200)}").orEmpty(),
            )
        }
        // 账号登录的上次失败。
        s.models.accountLastFailure?.let { f ->
            line(
                "account last sign-in failure",
                "${ago(s.generatedAtMs - f.atMs)}: ${f.kind}" +
                    (f.code?.let { " (code $it)" }.orEmpty()) +
                    (if (f.detail.isBlank()) null else " — ${f.detail.take(200)}").orEmpty(),
            )
        }

        // 语音输入：选择、系统识别是否可用，以及已知的识别服务。
        s.speech?.let { v ->
            section("Speech")
            // The whole speech section, header included, is written only when the snapshot carries
            // speech info.
            line("speech to text", v.choice)
            // The on-device and no-response flags are shown only when system recognition is
            // available, e.g. "present, on-device".
            line(
                "built-in recognition",
                if (!v.systemAvailable) {
                    "none"
                } else {
                    "present" +
                        (if (v.onDevice) ", on-device" else "") +
                        (if (v.silent) ", marked no response" else "")
                },
            )
            v.remembered?.let { line("recognition service used", it) }
            line("recognition services", if (v.services.isEmpty()) "none" else "${v.services.size}")
            v.services.forEach { appendLine("- $it") }
        }

        section("Recent runs")
        // An empty run list prints "none", and the loop below then writes nothing.
        if (s.runs.isEmpty()) appendLine("none")
        // Each run line gives the elapsed time and outcome, then an optional fail kind in
        // parentheses, an optional judgement, the step count, and the model only when it is not
        // blank.
        s.runs.forEach { run ->
            appendLine(
                "- ${ago(s.generatedAtMs - run.startedAtMs)}: ${run.outcome}" +
                    (run.failKind?.let { " ($it)" }.orEmpty()) +
                    (run.judged?.let { ", judged $it" }.orEmpty()) +
                    ", ${run.steps} steps" +
                    run.model?.takeIf { it.isNotBlank() }?.let { ", $it" }.orEmpty(),
            )
        }

        section("Update")
        line("last check", s.update.status)
        line("latest seen", s.update.latest ?: "none")
        // A null value reads "no".
        line("update available", s.update.available ?: "no")
    }.trimEnd() + "\n")

    /** 手机控制段：helper 状态、设置进度、各开关读数、连接与通知状态。 */
    private fun StringBuilder.phone(s: DiagnosticsSnapshot) {
        // i holds the setup state and p the live phone readings; view is derived from i once and
        // supplies the phase, step marks, suspect and notification issue.
        val i = s.setup
        val p = s.phone
        val view = PhoneSetupFlow.view(i)
        fun line(k: String, v: String) { appendLine("$k: $v") }
        // Steps are numbered from 1 by enum ordinal, so the first SetupStep entry prints as "1 "
        // followed by its name.
        fun step(st: SetupStep) = "${st.ordinal + 1} ${st.name}"

        // A Failed status shows its reason and fix; every other status uses its toString.
        line(
            "helper",
            when (val h = i.status) {
                is BuiltinShellStatus.Failed -> "Failed (reason=${h.reason}, fix=${h.fix})"
                else -> h.toString()
            },
        )
        line(
            "helper restart",
            when (i.restart) {
                HelperRestart.Wireless -> "wireless debugging (paired)"
                HelperRestart.UsbCommand -> "USB start command"
                HelperRestart.None -> "not set up"
            },
        )
        line("setup", "phase=${view.phase}" + (view.current?.let { ", current=${step(it)}" }.orEmpty()))
        // Writes one mark per SetupStep in enum order, looked up in view.marks by step.
        line("steps", SetupStep.entries.joinToString(", ") { "${it.ordinal + 1} ${view.marks[it]}" })
        view.suspect?.let { line("suspect", step(it.step) + if (it.unreadable) " (switch unreadable)" else "") }
        // Sorting by ordinal keeps the listed order stable no matter how the confirmed set
        // iterates; an empty set reads "none".
        line("confirmed by user", i.confirmed.sortedBy { it.ordinal }.joinToString(", ") { step(it) }.ifEmpty { "none" })
        if (i.accessibilitySkipped) line("accessibility step", "skipped")
        if (i.repair) line("repair", "yes")
        line("developer options", i.developerOptions.onOff())
        if (i.developerSettingsMissing) line("developer options page", "missing")
        if (i.wirelessMissing) line("wireless debugging setting", "missing")
        line("USB debugging", i.usbDebugging.onOff())
        // A null reading reads "unreadable" rather than off.
        line("wireless debugging", p.wirelessDebuggingSetting?.onOff() ?: "unreadable")
        line("accessibility", when (p.accessibility) {
            AccessibilityState.On -> "on (bound)"
            AccessibilityState.EnabledNotRunning -> "enabled, not bound"
            AccessibilityState.Off -> "off"
        })
        line("restricted settings", if (i.restrictedSettings) "may block" else "no")
        line(
            "pairing service",
            when (i.discovery) {
                is PairingDiscovery.Found -> "found"
                PairingDiscovery.Searching -> "searching"
                PairingDiscovery.Idle -> "not found / not searching"
            },
        )
        // 连接阶段：各候选源的数量（缓存/property/mDNS）、扫描结果、是否手动、最终是否连上。
        line(
            "connect service",
            p.connect?.let { c ->
                "cached ${c.cache}, property ${c.property}, mDNS ${c.mdns} candidates; " +
                    (if (c.scanned) "scan: ${c.scanOpen} open, ${c.scanAdb} adb; " else "scan: not run; ") +
                    "manual: ${if (c.manual) "yes" else "no"}; " +
                    (if (c.connected) "connected" else "none connected")
            } ?: "not tried in this session",
        )
        line("notifications", if (i.notificationsAllowed) "allowed" else "blocked")
        // 配对通道：在用通道健康度，以及各已创建通道的重要度。
        line(
            "pairing channel",
            i.pairingChannel.toString() + " (" + (p.pairingChannels.entries.joinToString(", ") {
                "${it.key}=${it.value.importance()}"
            }.ifEmpty { "not created" }) + ")",
        )
        // Written only when the setup view reports a pairing notification issue.
        view.notifyIssue?.let { line("pairing notification issue", it.name) }
        line("attention channel", p.attentionChannelImportance.importance())
        line("Wi-Fi", when (p.wifiConnected) { true -> "connected"; false -> "not connected"; null -> "unknown" })
        // A blank error counts as none; longer text is cut to MAX_ERROR characters.
        line("last error", p.lastError?.takeIf { it.isNotBlank() }?.take(MAX_ERROR) ?: "none")
        line("adb key status", p.adbKey ?: "unknown")
        line("app copies", p.appCopies ?: "unknown")
        p.appsAfterTask?.let { line("apps after task", it) }
    }

    /**
     * The when covers every RecoveryCapability entry, so adding an entry will not compile until it
     * gets a name here.
     */
    private fun recoveryName(c: RecoveryCapability) = when (c) {
        RecoveryCapability.Accessibility -> "auto accessibility"
        RecoveryCapability.BatteryWhitelist -> "battery whitelist"
        RecoveryCapability.RestoreAfterReboot -> "restore after reboot"
        RecoveryCapability.AutoWirelessDebugging -> "auto wireless debugging"
    }

    /**
     * The two halves are independent, e.g. wanted but not yet applied gives "on, not applied".
     */
    private fun consent(r: RecoveryConsent, c: RecoveryCapability): String =
        "${if (r.wants(c)) "on" else "off by user"}, ${if (r.isApplied(c)) "applied" else "not applied"}"

    /** 取 url 的 host；解析失败或为空时返回 `(unparsed host)`。 */
    fun host(url: String): String =
        runCatching { URI(url.trim()).host }.getOrNull()?.ifBlank { null } ?: "(unparsed host)"

    private fun Boolean.onOff() = if (this) "on" else "off"

    private fun Boolean.yes() = if (this) "yes" else "no"

    /** 通知通道重要度 → 文字。 */
    private fun Int?.importance(): String = when (this) {
        // The mapping follows Android notification importance levels; null means the channel does
        // not exist.
        null -> "not created"
        0 -> "off"
        1 -> "min"
        2 -> "low"
        3 -> "default"
        // Levels 4 and 5 both read "high"; any other value is printed as the raw number.
        4, 5 -> "high"
        else -> this.toString()
    }

    /** 相对时间：按分钟/小时/天粒度表示时长，负值按 0 计。 */
    fun ago(ms: Long): String {
        // Integer division floors to whole minutes, and a negative span, such as a timestamp after
        // generation time, becomes 0.
        val m = (ms / 60_000).coerceAtLeast(0)
        return when {
            m < 1 -> "just now"
            m < 60 -> "${m}m ago"
            // Spans under 48 hours are shown in hours, so 30 hours gives "30h ago"; 3000 minutes
            // goes to the else branch as 3000 / 1440 = 2, giving "2d ago".
            m < 60 * 48 -> "${m / 60}h ago"
            else -> "${m / (60 * 24)}d ago"
        }
    }

    /**
     * 诊断文本的最终脱敏：抹去 IP、端口、邮箱与密钥赋值，
     * 再经 `core.record.Redactor.pageData` 处理。
     */
    fun sanitize(text: String): String {
        var out = IP.replace(text, "<ip>")
        out = IPV6.replace(out, "<ip>")
        out = PORT.replace(out, "port <n>")
        out = EMAIL.replace(out, "<email>")
        // The key name and separator groups are kept and only the value is masked: "token: abc"
        // becomes "token: ***". \S+ stops at whitespace, so only the first word after the
        // separator is masked.
        out = SECRET_PAIR.replace(out) { m -> "${m.groupValues[1]}${m.groupValues[2]}***" }
        // Redactor.pageData runs last, on text that has already been through every regex above.
        return Redactor.pageData(out)
    }
}
