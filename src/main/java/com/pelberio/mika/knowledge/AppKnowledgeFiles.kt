package com.pelberio.mika.knowledge

import com.pelberio.mika.core.knowledge.AppKnowledgeDraft
import com.pelberio.mika.core.knowledge.AppKnowledgeDraftStore
import com.pelberio.mika.core.knowledge.AppKnowledgeStage
import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** Learned app knowledge kept as one JSON list under `<root>/knowledge/app-drafts`. */
class AppKnowledgeFiles(root: File) : AppKnowledgeDraftStore {
    private val dir = File(root, "knowledge/app-drafts")
    private val file = File(dir, "drafts.json")
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val ser = ListSerializer(AppKnowledgeDraft.serializer())

    @Synchronized
    override fun all(): List<AppKnowledgeDraft> = stored().orEmpty()

    /** The stored list; null while the file cannot be read. */
    private fun stored(): List<AppKnowledgeDraft>? =
        if (!file.isFile) emptyList() else runCatching { json.decodeFromString(ser, file.readText()) }.getOrNull()

    @Synchronized
    override fun inUse(appName: String): AppKnowledgeDraft? =
        all().lastOrNull {
            it.appName == appName && !it.replaced &&
                (it.stage == AppKnowledgeStage.Trial || it.stage == AppKnowledgeStage.Verified)
        }

    /** Declined when the same text for the app is already kept, the id is taken, or the stored list cannot be read. */
    @Synchronized
    override fun putPending(draft: AppKnowledgeDraft): Boolean {
        val all = stored() ?: return false
        if (all.any { it.id == draft.id || (it.appName == draft.appName && it.markdown == draft.markdown && !it.replaced) }) return false
        save(all + draft)
        return true
    }

    @Synchronized
    override fun recordTrial(name: String, success: Boolean) {
        val current = inUse(name)?.takeIf { it.stage == AppKnowledgeStage.Trial } ?: return
        save(all().map {
            if (it.id != current.id) it
            else it.copy(trials = it.trials + 1, trialFailures = it.trialFailures + if (success) 0 else 1)
        })
    }

    /** Moves [id] to [stage]; knowledge it revises is marked replaced once it goes on trial. */
    @Synchronized
    fun setStage(id: String, stage: AppKnowledgeStage) {
        val target = all().firstOrNull { it.id == id } ?: return
        save(all().map {
            when {
                it.id == id -> it.copy(stage = stage)
                stage == AppKnowledgeStage.Trial && it.id == target.revises -> it.copy(replaced = true)
                else -> it
            }
        })
    }

    private fun save(all: List<AppKnowledgeDraft>) {
        dir.mkdirs()
        val text = json.encodeToString(ser, all)
        val tmp = File(dir, "drafts.json.tmp")
        tmp.writeText(text)
        if (!tmp.renameTo(file)) { file.writeText(text); tmp.delete() }
    }
}
