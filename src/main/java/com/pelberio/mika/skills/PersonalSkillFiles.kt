package com.pelberio.mika.skills

import com.pelberio.mika.core.skills.PersonalSkill
import com.pelberio.mika.core.skills.PersonalSkills
import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * The user's personal skills and pending drafts as JSON files under `<root>/skills`: one list of
 * skills, one map of drafts by id. Each write replaces its file through a rename.
 */
class PersonalSkillFiles(root: File) : PersonalSkills {
    private val dir = File(root, "skills")
    private val skillsFile = File(dir, "skills.json")
    private val pendingFile = File(dir, "pending.json")
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val listSer = ListSerializer(PersonalSkill.serializer())
    private val mapSer = MapSerializer(String.serializer(), PersonalSkill.serializer())

    @Synchronized
    override fun list(): List<PersonalSkill> = stored().orEmpty()

    /** The drafts waiting for the user's approval. */
    @Synchronized
    fun pending(): List<PersonalSkill> = pendingDrafts().values.toList()

    /** The drafts by id. */
    @Synchronized
    fun pendingDrafts(): Map<String, PersonalSkill> = pendingMap().orEmpty()

    /** Drops the draft [id]. */
    @Synchronized
    fun rejectDraft(id: String) {
        writePending((pendingMap() ?: return) - id)
    }

    @Synchronized
    override fun update(name: String, change: (PersonalSkill) -> PersonalSkill?): PersonalSkill? {
        val all = list()
        val i = all.indexOfFirst { it.name == name }
        if (i < 0) return null
        val next = change(all[i]) ?: return all[i]
        writeSkills(all.toMutableList().also { it[i] = next })
        return next
    }

    @Synchronized
    override fun putPending(id: String, skill: PersonalSkill) {
        writePending((pendingMap() ?: return) + (id to skill))
    }

    @Synchronized
    override fun approve(id: String): Boolean {
        val drafts = pendingMap() ?: return false
        val skill = drafts[id] ?: return false
        // An approved draft replaces a skill of the same name.
        writeSkills((stored() ?: return false).filterNot { it.name == skill.name } + skill)
        writePending(drafts - id)
        return true
    }

    @Synchronized
    override fun remove(name: String) {
        val all = list()
        if (all.any { it.name == name }) writeSkills(all.filterNot { it.name == name })
    }

    /** The stored skills; null while the file cannot be read. */
    private fun stored(): List<PersonalSkill>? = read(skillsFile, emptyList()) { json.decodeFromString(listSer, it) }

    /** The drafts by id; null while the file cannot be read. */
    private fun pendingMap(): Map<String, PersonalSkill>? = read(pendingFile, emptyMap()) { json.decodeFromString(mapSer, it) }

    private fun writeSkills(all: List<PersonalSkill>) = write(skillsFile, json.encodeToString(listSer, all))

    private fun writePending(all: Map<String, PersonalSkill>) = write(pendingFile, json.encodeToString(mapSer, all))

    private fun <T> read(f: File, missing: T, parse: (String) -> T): T? =
        if (!f.isFile) missing else runCatching { parse(f.readText()) }.getOrNull()

    private fun write(f: File, text: String) {
        dir.mkdirs()
        val tmp = File(dir, f.name + ".tmp")
        tmp.writeText(text)
        if (!tmp.renameTo(f)) { f.writeText(text); tmp.delete() }
    }
}
