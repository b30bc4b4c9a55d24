package com.pelberio.mika.ui

import com.pelberio.mika.core.knowledge.AppKnowledgeDraft
import com.pelberio.mika.core.knowledge.AppKnowledgeDraftStore
import com.pelberio.mika.core.knowledge.AppKnowledgeStage
import com.pelberio.mika.core.knowledge.FrontMatter
import com.pelberio.mika.core.knowledge.GuideCatalog
import com.pelberio.mika.core.memory.MemoryItem
import com.pelberio.mika.core.memory.MemoryKind
import com.pelberio.mika.core.memory.MemorySource
import com.pelberio.mika.core.memory.MemoryStatus
import com.pelberio.mika.core.memory.MemoryStore
import com.pelberio.mika.core.skills.PersonalSkill
import com.pelberio.mika.core.skills.PersonalSkills
import com.pelberio.mika.core.skills.SkillStatus
import com.pelberio.mika.knowledge.AppKnowledgeFiles
import com.pelberio.mika.memory.MemoryRuntime
import com.pelberio.mika.settings.MemorySettings
import com.pelberio.mika.skills.PersonalSkillFiles
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** One memory as the memory list shows it. */
data class Row(
    val id: String,
    val kind: MemoryKind,
    val content: String,
    val keywords: List<String> = emptyList(),
    val source: String = "",
    val pinned: Boolean = false,
    /** The text this memory replaced, when there is one. */
    val replaces: String? = null,
)

/** One piece of learned app knowledge as the skills section shows it. */
data class AppKnowledgeRow(
    val id: String,
    val name: String,
    val markdown: String,
    val stage: AppKnowledgeStage,
    val replaced: Boolean = false,
    /** True for a draft that revises knowledge already in use. */
    val revision: Boolean = false,
    val changedLines: List<String> = emptyList(),
)

/** The skills segment: installed skills, skill drafts to review and learned app knowledge. */
data class SkillsUi(
    val installed: List<SkillRow> = emptyList(),
    val drafts: List<SkillRow> = emptyList(),
    val appKnowledge: List<AppKnowledgeRow> = emptyList(),
)

/** The pages of the memory data entry: the editor and the saved-data subpages. */
enum class MemoryDataPage { Home, WebSites, Routes }

/**
 * The memory screen's state and actions over the memory [store], the memory [settings], the
 * personal [skills] and the learned [appKnowledge].
 */
class MemoryViewModel(
    private val store: MemoryStore,
    private val settings: MemorySettings,
    private val skills: PersonalSkills,
    private val scope: CoroutineScope,
    private val recoveryNotice: StateFlow<String?> = MutableStateFlow(null),
    private val onDestroyAll: () -> Unit = {},
    private val onRemoveMemory: (String) -> Unit = {},
    private val guideScripts: Set<String> = emptySet(),
    private val appKnowledge: AppKnowledgeDraftStore? = null,
    private val defaultSkillNames: Set<String> = emptySet(),
) {
    /** The default runtime's memory, skills and app knowledge. */
    constructor(runtime: MemoryRuntime, scope: CoroutineScope) : this(
        store = runtime.store(),
        settings = runtime.settings(),
        skills = runtime.skills(),
        scope = scope,
        recoveryNotice = runtime.file().brokenNotice,
        onDestroyAll = { runtime.wipeAll() },
        onRemoveMemory = { runtime.stripMemory(setOf(it)) },
        guideScripts = bundledGuide()?.runnableScripts().orEmpty(),
        appKnowledge = runtime.appKnowledge(),
        defaultSkillNames = bundledGuide()?.items?.map { it.name }?.toSet().orEmpty(),
    )

    private val _ui = MutableStateFlow(MemoryUi(switches = settings.switches.value))
    val ui: StateFlow<MemoryUi> = _ui.asStateFlow()

    /** Pins are kept for this screen's life; the memory file has no pin field. */
    private val pins = mutableSetOf<String>()

    init {
        scope.launch { store.items.collect { items -> _ui.update { it.copy(rows = rowsOf(items, it.query), pending = pendingOf(items)) } } }
        scope.launch { settings.switches.collect { s -> _ui.update { it.copy(switches = s) } } }
        scope.launch { recoveryNotice.collect { n -> _ui.update { it.copy(brokenNotice = n) } } }
        refreshSkills()
    }

    private fun rowsOf(items: List<MemoryItem>, query: String): List<Row> = items
        .filter { it.status == MemoryStatus.active }
        .filter { q -> query.isBlank() || q.content.contains(query, true) || q.keywords.any { it.contains(query, true) } }
        .map(::rowOf)
        .sortedByDescending { it.pinned }

    private fun pendingOf(items: List<MemoryItem>): List<Row> =
        items.filter { it.status == MemoryStatus.pending }.map(::rowOf)

    private fun rowOf(i: MemoryItem) = Row(
        id = i.id, kind = i.kind, content = i.content, keywords = i.keywords,
        source = i.source?.type.orEmpty(), pinned = i.id in pins,
    )

    private fun reload() = _ui.update {
        it.copy(rows = rowsOf(store.items.value, it.query), pending = pendingOf(store.items.value))
    }

    fun select(segment: Segment) = _ui.update { it.copy(segment = segment) }

    fun search(query: String) {
        _ui.update { it.copy(query = query) }
        reload()
    }

    /** Adds a memory the user wrote. */
    fun add(kind: MemoryKind, content: String, keywords: List<String>) {
        if (content.isBlank()) return
        store.add(kind, content, keywords, MemorySource("user_said", content, at = store.clock()))
            .onFailure { e -> _ui.update { it.copy(message = e.message) } }
    }

    /** Replaces the text and keywords of the memory [id], keeping its kind and source. */
    fun edit(id: String, content: String, keywords: List<String>) {
        val old = store.items.value.firstOrNull { it.id == id } ?: return
        if (content.isBlank()) return
        store.forget(id)
        store.add(old.kind, content, keywords, old.source ?: MemorySource("user_said", content, at = store.clock()))
            .onFailure { e ->
                store.add(old.kind, old.content, old.keywords, old.source ?: MemorySource("user_said", old.content, at = store.clock()))
                _ui.update { it.copy(message = e.message) }
            }
    }

    fun setPinned(id: String, pinned: Boolean) {
        if (pinned) pins += id else pins -= id
        reload()
    }

    fun delete(id: String) {
        store.forget(id).onSuccess { onRemoveMemory(id) }
    }

    /** Makes the pending memory [id] active. */
    fun approve(id: String) {
        store.approve(id)
    }

    /** Drops the pending memory [id]. */
    fun reject(id: String) {
        store.forget(id)
    }

    fun summarizeEnabled(): Boolean = settings.switches.value.learnSkills
    fun setSummarizeEnabled(on: Boolean) = settings.update { it.copy(learnSkills = on) }
    fun autoExtractEnabled(): Boolean = settings.switches.value.autoRemember
    fun setAutoExtractEnabled(on: Boolean) = settings.update { it.copy(autoRemember = on) }
    fun setUseMemory(on: Boolean) = settings.update { it.copy(useMemory = on) }

    fun dismissMessage() = _ui.update { it.copy(message = null) }

    /** Clearing everything asks twice before [onDestroyAll] runs. */
    fun startClear() = _ui.update { it.copy(clearStage = 1) }
    fun cancelClear() = _ui.update { it.copy(clearStage = 0) }
    fun confirmClear() {
        if (_ui.value.clearStage < 2) { _ui.update { it.copy(clearStage = 2) }; return }
        _ui.update { it.copy(clearStage = 0) }
        onDestroyAll()
        pins.clear()
        refreshSkills()
    }

    /** Re-reads the skills, their drafts and the app knowledge. */
    fun refreshSkills() {
        val files = skills as? PersonalSkillFiles
        val installed = skills.list().map { skillRow(it.name, it) }
        val drafts = files?.pendingDrafts().orEmpty().map { (id, s) ->
            val old = installed.firstOrNull { it.name == s.name }
            skillRow(id, s).copy(changedLines = old?.let { changed(it.markdown, s.markdown) }.orEmpty())
        }
        val all = appKnowledge?.all().orEmpty()
        val known = all.map { d -> appRow(d, all) }
        _ui.update { it.copy(skills = SkillsUi(installed, drafts, known)) }
    }

    private fun skillRow(id: String, s: PersonalSkill): SkillRow {
        val meta = FrontMatter.parse(s.markdown).first
        return SkillRow(
            id = id,
            name = s.name,
            display = (meta["title"] as? String) ?: (meta["name"] as? String) ?: s.name,
            description = (meta["description"] as? String).orEmpty(),
            markdown = s.markdown,
            suspended = s.status == SkillStatus.suspended,
            trial = s.status == SkillStatus.trial,
            canRestore = s.status == SkillStatus.suspended,
            recent = s.recent.map { it.name },
            userCreated = s.name !in defaultSkillNames && s.name !in guideScripts,
            imported = (meta["imported"] as? Boolean) == true,
        )
    }

    private fun appRow(d: AppKnowledgeDraft, all: List<AppKnowledgeDraft>): AppKnowledgeRow {
        val before = d.revises?.let { r -> all.firstOrNull { it.id == r } }
        return AppKnowledgeRow(
            id = d.id, name = d.display.ifBlank { d.appName }, markdown = d.markdown, stage = d.stage,
            replaced = d.replaced, revision = before != null,
            changedLines = before?.let { changed(it.markdown, d.markdown) }.orEmpty(),
        )
    }

    /** Lines added ("+") and removed ("-") going from [old] to [new]. */
    private fun changed(old: String, new: String): List<String> {
        val a = old.lines().toSet()
        val b = new.lines().toSet()
        return b.filter { it !in a && it.isNotBlank() }.map { "+ $it" } + a.filter { it !in b && it.isNotBlank() }.map { "- $it" }
    }

    /** Approves the skill draft [id], optionally with the user's [text]; true when it became a skill. */
    fun approveSkill(id: String, text: String? = null): Boolean {
        val files = skills as? PersonalSkillFiles
        if (text != null) {
            val draft = files?.pendingDrafts()?.get(id) ?: return false
            skills.putPending(id, draft.copy(markdown = text))
        }
        val ok = skills.approve(id)
        refreshSkills()
        return ok
    }

    fun rejectSkill(id: String) {
        (skills as? PersonalSkillFiles)?.rejectDraft(id)
        refreshSkills()
    }

    fun deleteSkill(name: String) {
        skills.remove(name)
        refreshSkills()
    }

    /** Puts a suspended skill back on trial. */
    fun restorePreviousSkill(name: String) {
        skills.update(name) { it.copy(status = it.restoredStatus()) }
        refreshSkills()
    }

    /** Installs a pasted skill; null when it was installed, else what is wrong with it. */
    fun importSkill(text: String): String? {
        val meta = FrontMatter.parse(text.trim()).first
        val name = (meta["name"] as? String)?.takeIf { it.isNotBlank() }
            ?: return com.pelberio.mika.i18n.tr(com.pelberio.mika.R.string.skills_import_bad)
        val id = "import-$name"
        skills.putPending(id, PersonalSkill(name = name, markdown = text.trim(), updatedAt = store.clock()))
        val ok = skills.approve(id)
        refreshSkills()
        return if (ok) null else com.pelberio.mika.i18n.tr(com.pelberio.mika.R.string.skills_import_bad)
    }

    /** Moves the app-knowledge draft [id] on to trial. */
    fun approveAppDraft(id: String) {
        (appKnowledge as? AppKnowledgeFiles)?.setStage(id, AppKnowledgeStage.Trial)
        refreshSkills()
    }

    /** Sets the app knowledge [id] aside. */
    fun rejectAppDraft(id: String) {
        (appKnowledge as? AppKnowledgeFiles)?.setStage(id, AppKnowledgeStage.Archived)
        refreshSkills()
    }

    private companion object {
        /** The bundled guide catalogue, or null when it cannot be read. */
        fun bundledGuide(): GuideCatalog? = try { GuideCatalog.loadBundled() } catch (e: Exception) { null }
    }
}
