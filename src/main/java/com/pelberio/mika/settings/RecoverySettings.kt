package com.pelberio.mika.settings

import android.content.Context
import com.pelberio.mika.core.shell.A11yLossRecord
import com.pelberio.mika.core.shell.RecoveryCapability
import com.pelberio.mika.core.shell.RecoveryConsent
import com.pelberio.mika.core.shell.RecoveryConsentStore
import com.pelberio.mika.core.shell.RestoreOutcome
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The built-in shell's recovery settings, in the app's preferences: which recovery capabilities the user
 * wants and which the shell has applied, whether the accessibility service was ever seen running, the
 * last time it was lost at start, and how the last restore after a reboot went.
 */
class RecoverySettings(context: Context) : RecoveryConsentStore {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun set(key: String): Set<RecoveryCapability> =
        prefs.getStringSet(key, emptySet()).orEmpty()
            .mapNotNull { name -> RecoveryCapability.entries.firstOrNull { it.name == name } }.toSet()

    private val _consent = MutableStateFlow(RecoveryConsent(set(WANTED), set(APPLIED)))
    override val consent: StateFlow<RecoveryConsent> = _consent.asStateFlow()

    override fun setWanted(capability: RecoveryCapability, want: Boolean) = change { c ->
        c.copy(wanted = if (want) c.wanted + capability else c.wanted - capability)
    }

    override fun setApplied(capability: RecoveryCapability, applied: Boolean) = change { c ->
        c.copy(applied = if (applied) c.applied + capability else c.applied - capability)
    }

    @Synchronized
    private fun change(transform: (RecoveryConsent) -> RecoveryConsent) {
        _consent.update(transform)
        val now = _consent.value
        prefs.edit()
            .putStringSet(WANTED, now.wanted.map { it.name }.toSet())
            .putStringSet(APPLIED, now.applied.map { it.name }.toSet())
            .apply()
    }

    private val _accessibilitySeen = MutableStateFlow(prefs.getBoolean(SEEN, false))
    /** Whether the accessibility service has ever been seen connected. */
    val accessibilitySeen: StateFlow<Boolean> = _accessibilitySeen.asStateFlow()

    fun setAccessibilitySeen(seen: Boolean) {
        if (_accessibilitySeen.value == seen) return
        _accessibilitySeen.value = seen
        prefs.edit().putBoolean(SEEN, seen).apply()
    }

    private val _lastA11yLoss = MutableStateFlow(
        prefs.getString(LOSS, null)?.let { A11yLossRecord(it, prefs.getLong(LOSS_AT, 0L)) },
    )
    /** The last time the accessibility service was found lost at start. */
    val lastA11yLoss: StateFlow<A11yLossRecord?> = _lastA11yLoss.asStateFlow()

    fun recordA11yLoss(record: A11yLossRecord) {
        _lastA11yLoss.value = record
        prefs.edit().putString(LOSS, record.loss.toString()).putLong(LOSS_AT, record.atMs).apply()
    }

    private val _lastRestore = MutableStateFlow(prefs.getString(RESTORE, null))
    /** How the last restore after a reboot went, as text; null when there was none. */
    val lastRestore: StateFlow<String?> = _lastRestore.asStateFlow()

    fun recordRestore(outcome: RestoreOutcome, atMs: Long = System.currentTimeMillis()) {
        val text = when (outcome) {
            RestoreOutcome.Ok -> "ok"
            is RestoreOutcome.Failed -> "failed: ${outcome.reason}"
        } + " @$atMs"
        _lastRestore.value = text
        prefs.edit().putString(RESTORE, text).apply()
    }

    private companion object {
        const val PREFS = "mika_recovery"
        const val WANTED = "wanted"
        const val APPLIED = "applied"
        const val SEEN = "accessibility_seen"
        const val LOSS = "a11y_loss"
        const val LOSS_AT = "a11y_loss_at"
        const val RESTORE = "last_restore"
    }
}
