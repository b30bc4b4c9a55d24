package com.pelberio.mika.core.memory

/** The user's profile: labelled entries the user keeps, through [backend]. */
class ProfileStore(
    private val backend: ProfileBackend,
    private val newId: () -> String,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    @Synchronized fun all(): List<ProfileEntry> = runCatching { backend.read() }.getOrDefault(emptyList())

    /** Sets [label] to [value]; a blank value removes the entry. */
    @Synchronized fun put(label: String, value: String) {
        val entries = backend.read()
        val key = label.trim()
        val rest = entries.filter { it.label != key }
        val next = if (value.isBlank()) rest
        else rest + (entries.firstOrNull { it.label == key }?.copy(value = value.trim(), updatedAt = clock())
            ?: ProfileEntry(newId(), key, value.trim(), clock()))
        backend.write(next)
    }

    /** The entries as label/value pairs. */
    fun pairs(): List<Pair<String, String>> = all().map { it.label to it.value }
}
