package com.pelberio.mika.core.skills

import java.security.MessageDigest

/** The user's personal skills and the drafts waiting for approval. */
interface PersonalSkills {
    fun list(): List<PersonalSkill>

    /** Applies [change] to the skill [name]; a null change leaves it. The skill as it is afterwards, or null when there is none. */
    fun update(name: String, change: (PersonalSkill) -> PersonalSkill?): PersonalSkill?

    /** Keeps [skill] as a draft under [id], replacing a draft of the same id. */
    fun putPending(id: String, skill: PersonalSkill)

    /** Makes the draft [id] a skill; false when there is no such draft. */
    fun approve(id: String): Boolean

    fun remove(name: String)

    companion object {
        /** A short fingerprint of a skill's text, to tell versions apart. */
        fun version(markdown: String): String = fingerprint(markdown).take(12)

        /** The SHA-256 of [text] in hex. */
        fun fingerprint(text: String): String =
            MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }
}
