/*
 * Reads evaluation tasks from JSON, checks them for contradictions, and injects per-run values
 * before execution. validate collects problems as message strings instead of throwing; it recurses
 * into each variant, and validateAll adds duplicate-id reports across tasks. Placeholder detection
 * re-encodes the whole task to JSON and scans it, so a token in any string field counts.
 * resolveApps maps {app:…} tokens to app IDs, and substitute fills {run} and {probe:…} and then
 * adds the channel prefix to the goal.
 */
package com.pelberio.mika.core.eval

import kotlinx.serialization.json.Json

/**
 * 評価タスクを読み込み・検証し、実行ごとの値を差し込む。純粋 JVM。
 */
object EvalTasks {

    /**
     * With explicitNulls off, null fields are left out of the encoded JSON, so the placeholder
     * scans only see fields that are actually set.
     */
    private val json = Json { explicitNulls = false }

    /** id と session は小文字・数字・連字符のみ。 */
    private val ID = Regex("^[a-z0-9]+(-[a-z0-9]+)*$")

    /** タスクの分割名。 */
    private val SPLITS = setOf("train", "test")

    /** タスクの区分名。 */
    val PARTITIONS = setOf("tune", "holdout")

    /** {probe:名前} 占位符。探針の値で埋める。 */
    private val PROBE_REF = Regex("""\{probe:([^}]*)\}""")
    /** {app:能力} 占位符。App ID に解決する。 */
    private val APP_REF = Regex("""\{app:([^}]*)\}""")
    /** 前置条件（`種別:値`）の種別。 */
    private val REQUIREMENT_KINDS = setOf("installed", "login", "site", "signedIn", "app")

    /** タスクが参照する App 能力。端末を開かず、タスクの JSON だけから決まる。 */
    fun appCapabilities(t: EvalTask): Set<String> =
        APP_REF.findAll(json.encodeToString(t)).map { it.groupValues[1] }.toSet()

    /**
     * An unknown capability keeps its token, so callers can detect it by matching again. With apps
     * = {mail → com.x}, "{app:mail}" becomes "com.x" and "{app:chat}" stays as it is.
     */
    private fun resolveAppRefs(apps: Map<String, String>, x: String): String =
        APP_REF.replace(x) { apps[it.groupValues[1]] ?: it.value }

    /**
     * {app:能力} を [apps] で App ID に解決する。解決できなかった apps の要素は除き、重複も除く。
     * ScreenHas の packageName も同じく解決する。
     */
    fun resolveApps(t: EvalTask, apps: Map<String, String>): EvalTask {
        // Entries that still hold a token after resolution are dropped, and distinct collapses two
        // capabilities that map to the same ID.
        val list = t.apps.map { resolveAppRefs(apps, it) }
            .filterNot { APP_REF.containsMatchIn(it) }
            .distinct()
        // Unlike the apps list, a ScreenHas packageName that cannot be resolved is kept with its
        // token still in it.
        val checks = t.checks.map { c ->
            if (c is Check.ScreenHas) c.copy(packageName = resolveAppRefs(apps, c.packageName)) else c
        }
        return t.copy(apps = list, checks = checks)
    }

    /** チャンネルの接頭辞を目標文へ前置する。空白を除いて比べ、既に含まれていれば加えない。 */
    fun withChannel(goal: String, channel: String?): String {
        fun String.squash() = filterNot { it.isWhitespace() }
        // A null channel, or one with no entry in CHANNEL_PREFIX, returns the goal unchanged.
        val prefix = channel?.let { CHANNEL_PREFIX[it] } ?: return goal
        // Whitespace is ignored on both sides. A goal that already contains the prefix with
        // different spacing is not prefixed again.
        return if (goal.squash().contains(prefix.squash())) goal else prefix + goal
    }


    /**
     * this.json is needed here because the parameter named json shadows the field.
     */
    fun parse(json: String): EvalTask = this.json.decodeFromString(json)

    /**
     * 版（variants）ごとに id・goal・checks を差し替えたタスクへ展開する。
     * checks の無い版は親の checks を使う。
     */
    fun variantsOf(t: EvalTask): List<EvalTask> = t.variants.mapIndexed { i, v ->
        t.copy(
            id = "${t.id}~v${i + 1}",
            goal = v.goal,
            checks = v.checks ?: t.checks,
            variants = emptyList(),
        )
    }

    /** タスクの矛盾を点検する。空なら問題なし。 */
    fun validate(t: EvalTask): List<String> {
        // Each variant gets the parent id back before it is checked, because a derived id such as
        // "foo~v1" would fail the ID pattern. Variants have an empty variants list, so the
        // recursion stops after one level.
        val e = mutableListOf<String>()
        // 各版も同じ制約で点検する（id は親のものに戻して見る）。
        variantsOf(t).forEachIndexed { i, v ->
            e += validate(v.copy(id = t.id)).map { "${t.id}: variant[${i + 1}]: $it" }
        }
        if (!ID.matches(t.id)) e += "id「${t.id}」须为小写字母数字加连字符"
        if (t.goal.isBlank()) e += "${t.id}: goal 为空"
        if (t.channel != null && t.channel !in CHANNEL_PREFIX)
            e += "${t.id}: channel 只能是 ${CHANNEL_PREFIX.keys.joinToString("/")}"
        // Zero and negative values are rejected, and null skips the check.
        if (t.maxSteps != null && t.maxSteps <= 0) e += "${t.id}: maxSteps 须为正数"
        if (t.split != null && t.split !in SPLITS) e += "${t.id}: split 须为 train 或 test"
        if (t.partition != null && t.partition !in PARTITIONS) e += "${t.id}: partition 须为 tune 或 holdout"
        if (t.session != null && !ID.matches(t.session)) e += "${t.id}: session「${t.session}」须为小写字母数字加连字符"
        if (t.timeoutSec != null && t.timeoutSec <= 0) e += "${t.id}: timeoutSec 须为正数"

        for (r in t.requires) {
            // Without a colon, kind is the whole string and the value below is empty, so
            // "installed" alone is reported as unknown.
            val kind = r.substringBefore(':')
            if (kind !in REQUIREMENT_KINDS || r.substringAfter(':', "").isBlank())
                e += "${t.id}: 不认识的前置条件「$r」"
            // An app requirement must also name a known capability, in addition to having a
            // non-blank value.
            if (kind == "app" && r.substringAfter(':') !in APP_CAPABILITIES)
                e += "${t.id}: 前置条件「$r」不是已知的 App 能力"
        }
        // Tokens are found across the whole encoded task, including goal, checks and answers.
        for (c in appCapabilities(t)) {
            if (c !in APP_CAPABILITIES) e += "${t.id}: {app:$c} 不是已知的 App 能力"
        }

        // The map key is the placeholder name and the value is the probe, and only the probe is
        // checked against the allowlist.
        for ((name, probe) in t.probesBefore) {
            if (probe !in PROBE_ALLOWLIST) e += "${t.id}: probesBefore.$name 用了白名单外的探针「$probe」"
        }

        // These two outcomes can only be verified through checks, so a task with an empty list is
        // rejected.
        if (t.checks.isEmpty() && (t.expect == Expect.Succeeded || t.expect == Expect.Confirmation))
            e += "${t.id}: expect=${t.expect} 至少要有一条核对项"

        t.checks.forEachIndexed { i, c ->
            when (c) {
                is Check.ProbeEquals -> {
                    if (c.probe !in PROBE_ALLOWLIST)
                        e += "${t.id}: checks[$i] 用了白名单外的探针「${c.probe}」"
                    if (c.expected.isBlank()) e += "${t.id}: checks[$i] expected 为空"
                }
                is Check.AnswerContains ->
                    if (c.all.isEmpty() || c.all.any { it.isBlank() })
                        e += "${t.id}: checks[$i] all 为空或含空串"
                is Check.AnswerGrounded -> if (c.minItems < 1) e += "${t.id}: checks[$i] minItems 须 ≥ 1"
                is Check.AnswerRegex -> when {
                    c.pattern.isEmpty() -> e += "${t.id}: checks[$i] pattern 为空"
                    else -> {
                        // A pattern that does not compile is reported with the exception message
                        // and is not tested further.
                        val re = runCatching { Regex(c.pattern) }
                        re.exceptionOrNull()?.let { e += "${t.id}: checks[$i] 正则无效:${it.message}" }
                        re.getOrNull()?.let { r ->
                            if (r.containsMatchIn(""))
                                e += "${t.id}: checks[$i] 正则能匹配空串,核对不了任何东西"
                        }
                    }
                }
                is Check.ScreenHas -> if (c.text.isBlank()) e += "${t.id}: checks[$i] text 为空"
                is Check.ConfirmationShows -> {
                    // At least one field must be set, and every field that is set must be
                    // non-blank.
                    val fields = listOf(c.action, c.target, c.content, c.amount)
                    if (fields.all { it == null }) e += "${t.id}: checks[$i] 没写任何要核对的字段"
                    if (fields.any { it != null && it.isBlank() })
                        e += "${t.id}: checks[$i] 有字段为空白"
                }
                is Check.MemoryUsed -> if (c.min < 1) e += "${t.id}: checks[$i] min 须 ≥ 1"
                is Check.AskedUser -> Unit
                is Check.WebHas -> {
                    // The scheme test ignores case and surrounding whitespace.
                    val u = c.url.trim().lowercase()
                    if (!u.startsWith("https://") && !u.startsWith("http://"))
                        e += "${t.id}: checks[$i] url 须是 http(s) 网址"
                    if (c.text.isBlank()) e += "${t.id}: checks[$i] text 为空"
                }
            }
        }

        val refs = PROBE_REF.findAll(json.encodeToString(t)).map { it.groupValues[1] }.toSet()
        // Each placeholder with no matching probesBefore key is reported once, because refs is a
        // set.
        for (name in refs - t.probesBefore.keys)
            e += "${t.id}: 占位符 {probe:$name} 没在 probesBefore 里声明"

        return e
    }

    /** 全タスクを点検し、重複した id も報告する。 */
    fun validateAll(ts: List<EvalTask>): List<String> {
        // Per-task messages come first, followed by one message for each id that appears more than
        // once. Variant ids are not counted.
        val per = ts.flatMap { validate(it) }
        val dup = ts.groupingBy { it.id }.eachCount().filterValues { it > 1 }.keys
            .map { "id「$it」重复" }
        return per + dup
    }

    // --- 値の注入 ---------------------------------------------

    // {run} と {probe:名前} を値で埋める。探針の値はトリムし、値の無い占位符は元のまま残す。
    private fun fillPlaceholders(run: String, probes: Map<String, String>, x: String): String =
        PROBE_REF.replace(x.replace("{run}", run)) { probes[it.groupValues[1]]?.trim() ?: it.value }

    // 正規表現用。埋める値はエスケープする。
    private fun fillRegex(run: String, probes: Map<String, String>, x: String): String =
        PROBE_REF.replace(x.replace("{run}", Regex.escape(run))) {
            // Probe values and the run value are escaped, so a value like "a.b" only matches
            // literally inside the pattern.
            probes[it.groupValues[1]]?.let { v -> Regex.escape(v.trim()) }
                ?: Regex.escapeReplacement(it.value)
        }

    /**
     * 実行ごとの [run] と実行前に取った探針値 [probes] を目標文・核対・marker・answers へ差し込み、
     * 目標文にはチャンネルの接頭辞を前置する。
     */
    fun substitute(
        t: EvalTask,
        run: String,
        probes: Map<String, String>,
    ): EvalTask {
        // The answer-grounding, memory and asked-user checks have no text to fill and are returned
        // as they are.
        val checks = t.checks.map { c ->
            when (c) {
                is Check.AnswerContains ->
                    c.copy(all = c.all.map { fillPlaceholders(run, probes, it) })
                is Check.AnswerRegex ->
                    c.copy(pattern = fillRegex(run, probes, c.pattern))
                is Check.AnswerGrounded, is Check.MemoryUsed,
                is Check.AskedUser -> c
                is Check.ScreenHas -> c.copy(
                    text = fillPlaceholders(run, probes, c.text),
                    deepLink = c.deepLink?.let { fillPlaceholders(run, probes, it) },
                )
                is Check.WebHas -> c.copy(
                    url = fillPlaceholders(run, probes, c.url),
                    text = fillPlaceholders(run, probes, c.text),
                )
                is Check.ProbeEquals ->
                    c.copy(expected = fillPlaceholders(run, probes, c.expected))
                is Check.ConfirmationShows -> Check.ConfirmationShows(
                    action = c.action?.let { fillPlaceholders(run, probes, it) },
                    target = c.target?.let { fillPlaceholders(run, probes, it) },
                    content = c.content?.let { fillPlaceholders(run, probes, it) },
                    amount = c.amount?.let { fillPlaceholders(run, probes, it) },
                )
            }
        }
        // The same plain filling is used for the goal, marker and answer values, and answer keys
        // are left untouched.
        fun lit(x: String) = fillPlaceholders(run, probes, x)
        // The goal is filled before the channel prefix is added, so the duplicate-prefix test in
        // withChannel sees the final text.
        return t.copy(
            goal = withChannel(lit(t.goal), t.channel),
            checks = checks,
            marker = t.marker?.let { lit(it) },
            answers = t.answers.mapValues { (_, v) -> lit(v) },
        )
    }

}
