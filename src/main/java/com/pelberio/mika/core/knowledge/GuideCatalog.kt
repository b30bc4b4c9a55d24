/*
 * Holds guide index rows read through a class loader and, optionally, the user's personal skills,
 * and answers search, view, script and pacing queries over them. loadBundled decodes
 * knowledge/index.json into rows, and withPersonal builds a second catalog on the same loader and
 * rows that adds personal skills, a body rewrite and the scripts flag. items puts personal
 * entries, rebuilt from PersonalSkills on every access, ahead of bundled ones. find ranks items by
 * token score, while view resolves an optionally kind-prefixed name to exactly one guide and
 * returns its text or a Failed reason. Resource reads strip front matter, and the script methods
 * walk each bundled guide's scripts/manifest.json.
 */
package com.pelberio.mika.core.knowledge

import com.pelberio.mika.core.skills.PersonalSkills
import com.pelberio.mika.core.skills.SkillStatus

/**
 * The single catalog used by both skills and App/site knowledge. Search,
 * views, resource reads and the personal-skill merge live here.
 */
class GuideCatalog private constructor(
    private val loader: ClassLoader,
    internal val rows: List<IndexEntry>,
    private val personal: PersonalSkills? = null,
    private val rewrite: (String) -> String = { it },
    /** Whether the run can run the scripts guides mention (it has the sandbox). */
    private val scripts: Boolean = false,
) {
    // Built once per catalog; info places the kind's main document ahead of the listed files.
    private val bundledItems = rows.map { info(it) }

    /** All guides: personal skills first, then bundled (name collisions defer to personal). */
    val items: List<GuideInfo> get() {
        // Recomputed on each call, so personal skill changes appear without rebuilding, but every
        // find or view reparses all personal front matter.
        val mine = personalEntries().map { it.info }
        val names = mine.map { it.name }.toSet()
        return mine + bundledItems.filter { it.name !in names }
    }

    // Only bundled guides are checked, so a personal guide never has a route; "browser" also
    // accepts an app that lists sites, and any other route is false.
    fun hasRoute(name: String, route: String): Boolean = when (route) {
        "android" -> bundledItems.any { it.kind == "app" && it.name == name }
        "browser" -> bundledItems.any { it.name == name && (it.kind == "site" || (it.kind == "app" && it.sites.isNotEmpty())) }
        else -> false
    }

    fun find(
        query: String,
        kind: String? = null,
        limit: Int = 10,
        minScore: Int = 0,
        among: Set<String>? = null,
    ): List<GuideInfo> {
        // A blank or whitespace-only query yields no tokens and returns an empty list.
        val tokens = query.lowercase()
            .split(Regex("\\s+"))
            .filter { it.isNotEmpty() }
        if (tokens.isEmpty()) return emptyList()
        return items
            .filter {
                (kind == null || it.kind == kind) &&
                    (among == null || it.kind in among)
            }
            .mapNotNull { s ->
                val score = score(s, tokens)
                // A zero score is always dropped, even when minScore is 0 or negative; the sort is
                // stable, so ties keep items order with personal guides first.
                if (score > 0 && score >= minScore) s to score else null
            }
            .sortedByDescending { it.second }
            .take(limit)
            .map { it.first }
    }

    // Each token adds only its highest tier, so a guide named "maps" with term "route" scores 100
    // + 50 = 150 for the query "maps route".
    private fun score(s: GuideInfo, tokens: List<String>): Int {
        val names = (listOf(s.name, s.display) + s.aliases).map { it.lowercase() }
        val terms = s.terms.map { it.lowercase() }
        val desc = s.description.lowercase()
        return tokens.sumOf { t ->
            when {
                names.any { it == t } -> 100
                // The length check binds only to the second test: a name containing the token
                // always counts, while a token containing a name needs a name of at least 2
                // characters, e.g. token "citymaps" against name "maps" gives 60.
                names.any { it.contains(t) || t.contains(it) && it.length >= 2 } -> 60
                terms.any { it == t } -> 50
                terms.any { it.contains(t) } -> 40
                // Description text is checked only when no name or term matched.
                desc.contains(t) -> 20
                else -> 0
            }
        }
    }

    // The note defaults to empty only when scripts is true; it is prepended to bundled bodies, and
    // personal views ignore it.
    fun view(
        name: String,
        file: String? = null,
        note: String = if (scripts) "" else "(Note: scripts mentioned in the text and tools this phone does not have are not available; use only the tools in your tool list.)",
        among: Set<String>? = null,
    ): GuideView {
        // A "kind:name" prefix selects a kind; any other prefix stays part of the name.
        val n = name.trim()
        // substringBefore returns "" when there is no colon, so "site:foo" selects kind site and
        // id foo, while "abc:foo" is looked up whole.
        val prefix = n.substringBefore(':', "")
        val prefixed = prefix.takeIf { it in KnowledgeIndex.KINDS || it == "personal" }
        val id = if (prefixed != null) n.substringAfter(':') else n
        val named = items.filter { it.name == id && (prefixed == null || it.kind == prefixed) }
        val match = named.filter { among == null || it.kind in among }
        // Knowledge wording is used only when among equals KNOWLEDGE_KINDS; a null or any other
        // set gets skill wording.
        val knowledge = among == KNOWLEDGE_KINDS
        when (match.size) {
            0 -> return GuideView.Failed(
                if (knowledge) "knowledge_not_found" else "skill_not_found",
                when {
                    // A name that exists but is excluded by among belongs to the other tool, so
                    // the message points there.
                    named.isNotEmpty() && knowledge ->
                        "'$n' is a skill, not App or website knowledge; read it with skill_read."
                    named.isNotEmpty() ->
                        "'$n' is App or website knowledge, not a skill; read it with knowledge_read."
                    knowledge ->
                        "No App or website knowledge named '$n'. Use knowledge_search to find it."
                    else ->
                        "No skill named '$n'. Use skill_search to find it."
                },
            )
            // More than one match, e.g. an app and a site sharing a name with no prefix, falls to
            // the next branch, which lists the kind:name forms to use.
            1 -> Unit
            else -> return GuideView.Failed(
                if (knowledge) "ambiguous_name" else "ambiguous_skill",
                "'$n' exists as ${match.joinToString { it.kind }}; use ${match.joinToString(" or ") { "${it.kind}:${it.name}" }}.",
            )
        }
        val info = match.single()

        // The first file is the main document, since info lists it first and personal guides have
        // only MAIN_DOC.
        val main = info.files.first()
        // A blank file falls back to the main document, and a leading "./" is removed so
        // "./scripts/a" matches the listed "scripts/a".
        val path = (file?.trim()?.takeIf { it.isNotEmpty() } ?: main).removePrefix("./")

        // Personal guides are handled before the file-list check.
        if (info.kind == "personal") {
            return viewPersonal(info, path)
        }
        if (path !in info.files) {
            return GuideView.Failed(
                "file_not_found",
                "No file '$path' in ${info.kind}:${info.name}. Available: ${info.files.joinToString()}.",
            )
        }
        // The main document goes through fullText and other files through read; both strip front
        // matter, and a missing resource becomes file_not_found.
        val text = (if (path == main) fullText(info) else read(info, path))
            ?: return GuideView.Failed("file_not_found", "File '$path' could not be read.")

        // Truncation and the reported length use the text without the note, so the body can exceed
        // MAX_VIEW_CHARS by the note and marker.
        val truncated = text.length > MAX_VIEW_CHARS
        val body = (if (note.isEmpty()) "" else note + "\n") + if (truncated)
            text.take(MAX_VIEW_CHARS) + "\n…(truncated; use file_path to view the other files)"
        else text
        return GuideView.Found(info, path, body, truncated, text.length)
    }

    // A damaged personal skill is reported as such; it does not fall back
    // to a bundled namesake, which the personal skill shadows.
    private fun viewPersonal(info: GuideInfo, path: String): GuideView {
        if (path != MAIN_DOC) {
            return GuideView.Failed(
                "file_not_found",
                "Personal skill ${info.name} has only $MAIN_DOC.",
            )
        }
        // GuideInfo carries no body, so the entry is looked up again; a null body marks a skill
        // that failed validation.
        val entry = personalEntries().firstOrNull { it.info.name == info.name }
        val body = entry?.body ?: return GuideView.Failed(
            "personal_skill_invalid",
            "The user's personal skill '${info.name}' is damaged and cannot be read; do not rely on it. " +
                "The user can fix or delete it in Memory & skills.",
        )
        val truncated = body.length > MAX_VIEW_CHARS
        val text = if (truncated) body.take(MAX_VIEW_CHARS) + "\n…(truncated)" else body
        return GuideView.Found(info, MAIN_DOC, text, truncated, body.length)
    }

    /** The whole guide document, for prompts and retrieval. */
    fun fullText(info: GuideInfo): String? {
        if (info.kind == "personal") {
            // Returns null for a damaged personal skill, the same as for an unknown name.
            return personalEntries().firstOrNull { it.info.name == info.name }?.body
        }
        return read(info, KnowledgeIndex.fileOf(info.kind))
    }

    private fun read(info: GuideInfo, file: String): String? {
        // The path is relative to the loader root: dirOf(kind)/name/file.
        val bytes = resource("${KnowledgeIndex.dirOf(info.kind)}/${info.name}/$file") ?: return null
        return FrontMatter.parse(String(bytes, Charsets.UTF_8)).second
    }

    /** The root directory a guide's scripts live under. */
    fun scriptSource(info: GuideInfo): String =
        KnowledgeIndex.dirOf(info.kind).substringAfterLast('/') + "/" + info.name

    /** Script files to extract into the runtime store: path -> bytes, sorted by path. */
    fun scriptFiles(): Map<String, ByteArray> {
        // A sorted map gives a stable extraction order by path.
        val out = sortedMapOf<String, ByteArray>()
        for (info in bundledItems) {
            val src = "${KnowledgeIndex.dirOf(info.kind)}/${info.name}"
            // Guides without a manifest contribute nothing, and the manifest itself is stored
            // under the same key prefix as its files.
            val manifest = resource("$src/scripts/manifest.json") ?: continue
            // Keys keep only the last segment of dirOf, so a directory "x/sites" yields keys
            // starting "sites/<name>/".
            val dir = scriptSource(info)
            out["$dir/scripts/manifest.json"] = manifest
            for (e in ScriptManifest.parse(String(manifest, Charsets.UTF_8))) {
                // Listed files missing from resources are skipped without error.
                resource("$src/${e.file}")?.let { out["$dir/${e.file}"] = it }
            }
        }
        return out
    }

    /**
     * The scripts the runtime may execute: only entries declared runnable
     * whose extension has an interpreter enter the set.
     */
    fun runnableScripts(): Set<String> {
        // Only bundled guides are walked; personal skills never add runnable scripts.
        val out = sortedSetOf<String>()
        for (info in bundledItems) {
            val manifest = resource(
                "${KnowledgeIndex.dirOf(info.kind)}/${info.name}/scripts/manifest.json"
            ) ?: continue
            for (e in ScriptManifest.parse(String(manifest, Charsets.UTF_8))) {
                if (e.runnable && ScriptManifest.interpreterFor(e.file) != null) {
                    out.add("${scriptSource(info)}/${e.file}")
                }
            }
        }
        return out
    }

    /** Whether any bundled site carries shortcut commands. */
    fun hasSiteCommands(): Boolean = rows.any { it.kind == "site" && it.commands.isNotEmpty() }

    /** The matched site's shortcut commands, bodies included. */
    fun siteCommands(host: String): List<SiteCommand> {
        // With no site matching the host, there are no commands.
        val site = SiteMatch.best(host, rows.filter { it.kind == "site" }) { it.domains }.firstOrNull()
            ?: return emptyList()
        val dir = "${KnowledgeIndex.dirOf("site")}/${site.name}"
        // Commands whose file resource is absent are dropped.
        return site.commands.mapNotNull { d ->
            resource("$dir/${d.file}")?.let {
                SiteCommand(site.name, d, SiteCommandFile.parse(d.file, String(it, Charsets.UTF_8)).body)
            }
        }
    }

    /** Pacing of the best-matching site (null when none). */
    fun sitePace(host: String): String? =
        SiteMatch.best(host, rows.filter { it.kind == "site" }) { it.domains }.firstOrNull()?.pace

    /** App pacing by package; exact match only. */
    fun appPace(packageName: String): String? =
        rows.firstOrNull { it.kind == "app" && it.packages.contains(packageName) }?.pace

    // use closes the stream; an absent resource gives null.
    private fun resource(rel: String): ByteArray? = loader.getResourceAsStream(rel)?.use { it.readBytes() }

    // A null body marks a personal skill that failed validation.
    private class PersonalEntry(val info: GuideInfo, val body: String?)

    private fun personalEntries(): List<PersonalEntry> =
        personal?.list().orEmpty()
            .filter { it.status == SkillStatus.active || it.status == SkillStatus.trial }
            .map { s ->
                val (meta, b) = FrontMatter.parse(s.markdown)
                // The rewrite runs before validation, so a rewrite that leaves blank text makes
                // the skill invalid.
                val rewritten = rewrite(b)
                // The front-matter name must equal the stored name exactly.
                val valid = stringMeta(meta, "name") == s.name && rewritten.isNotBlank()
                PersonalEntry(
                    info = GuideInfo(
                        kind = "personal",
                        name = s.name,
                        display = stringMeta(meta, "display")?.takeIf { it.isNotEmpty() } ?: s.name,
                        description = (if (s.status == SkillStatus.trial) UNVERIFIED + " " else "") +
                            (stringMeta(meta, "description") ?: ""),
                        aliases = listMeta(meta, "aliases"),
                        terms = listMeta(meta, "apps") + listMeta(meta, "domains"),
                        files = listOf(MAIN_DOC),
                        apps = listMeta(meta, "apps"),
                        sites = listMeta(meta, "sites") + listMeta(meta, "domains"),
                    ),
                    body = if (valid) {
                        // Trial skills get the draft note as the first body line, matching the
                        // UNVERIFIED prefix on their description.
                        if (s.status == SkillStatus.trial) "$UNVERIFIED_NOTE\n$rewritten" else rewritten
                    } else null,
                )
            }

    // A non-string value counts as absent.
    private fun stringMeta(meta: Map<String, Any?>, k: String): String? = meta[k] as? String

    // Non-string list elements are dropped, and a single non-empty string becomes a one-element
    // list.
    private fun listMeta(meta: Map<String, Any?>, k: String): List<String> =
        when (val v = meta[k]) {
            is List<*> -> v.filterIsInstance<String>()
            else -> listOfNotNull(stringMeta(meta, k)?.takeIf { it.isNotEmpty() })
        }

    companion object {
        private const val MAIN_DOC = "SKILL.md"
        private const val MAX_VIEW_CHARS = 12_000
        private const val UNVERIFIED_NOTE = "[Unverified personal skill draft: use it only as a trial; the result must be checked.]"
        private const val UNVERIFIED = "[unverified: check the result when trying it]"

        /**
         * A missing index yields an empty catalog rather than an error.
         */
        fun loadBundled(loader: ClassLoader = GuideCatalog::class.java.classLoader): GuideCatalog {
            val rows = loader.getResourceAsStream("knowledge/index.json")
                ?.use { KnowledgeIndex.decode(String(it.readBytes(), Charsets.UTF_8)) }
                .orEmpty()
            return GuideCatalog(loader, rows)
        }

        /** Same bundled data, with the user's personal skills merged in. */
        fun withPersonal(
            bundled: GuideCatalog,
            personal: PersonalSkills,
            rewrite: (String) -> String = { it },
            scripts: Boolean = false,
        ): GuideCatalog = GuideCatalog(bundled.loader, bundled.rows, personal, rewrite, scripts)

        /**
         * The kind's main document always comes first, which view relies on for its default file.
         */
        private fun info(e: IndexEntry) = GuideInfo(
            e.kind, e.name, e.display, e.description, e.aliases, e.terms,
            listOf(KnowledgeIndex.fileOf(e.kind)) + e.files, e.apps, e.sites,
        )
    }
}
