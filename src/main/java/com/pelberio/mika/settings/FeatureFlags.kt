package com.pelberio.mika.settings

import android.content.Context
import android.content.SharedPreferences
import com.pelberio.mika.capsule.CapsuleDocking
import com.pelberio.mika.capsule.CardDocking
import com.pelberio.mika.capsule.CapsuleMode
import com.pelberio.mika.capsule.DockSide
import com.pelberio.mika.core.agent.SpeedFlags
import com.pelberio.mika.core.cap.phone.OperatingPace
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * The user's preferences for how tasks run and how the app looks, in one SharedPreferences file. One
 * instance per process ([get]), so the change flows reach every reader.
 */
class FeatureFlags private constructor(private val prefs: SharedPreferences) {
    private val json = Json { ignoreUnknownKeys = true }

    private val capsuleModes = MutableStateFlow(capsuleMode())
    private val themeModes = MutableStateFlow(themeMode())

    fun speedFlags(): SpeedFlags =
        prefs.getString(KEY_SPEED, null)
            ?.let { runCatching { json.decodeFromString(SpeedFlags.serializer(), it) }.getOrNull() }
            ?: SpeedFlags()

    fun setSpeed(flags: SpeedFlags) {
        prefs.edit().putString(KEY_SPEED, json.encodeToString(SpeedFlags.serializer(), flags)).apply()
    }

    /** How many runs may act at once when parallel runs are on. */
    fun parallelMax(): Int = prefs.getInt(KEY_PARALLEL_MAX, DEFAULT_PARALLEL_MAX)
    fun setParallelMax(max: Int) = prefs.edit().putInt(KEY_PARALLEL_MAX, max.coerceAtLeast(1)).apply()

    /** The most steps a task may take; null when there is no limit. */
    fun taskStepLimit(): Int? = prefs.getInt(KEY_STEP_LIMIT, 0).takeIf { it > 0 }
    fun setTaskStepLimit(limit: Int?) {
        prefs.edit().apply { if (limit == null || limit <= 0) remove(KEY_STEP_LIMIT) else putInt(KEY_STEP_LIMIT, limit) }.apply()
    }

    fun keepScreenOn(): Boolean = prefs.getBoolean(KEY_KEEP_SCREEN_ON, true)
    fun setKeepScreenOn(on: Boolean) = prefs.edit().putBoolean(KEY_KEEP_SCREEN_ON, on).apply()

    fun muteTarget(): Boolean = prefs.getBoolean(KEY_MUTE_TARGET, false)
    fun setMuteTarget(on: Boolean) = prefs.edit().putBoolean(KEY_MUTE_TARGET, on).apply()

    /** Whether the agent may change these preferences itself. */
    fun selfConfig(): Boolean = prefs.getBoolean(KEY_SELF_CONFIG, false)
    fun setSelfConfig(on: Boolean) = prefs.edit().putBoolean(KEY_SELF_CONFIG, on).apply()

    fun operatingPace(): OperatingPace =
        enumOr(prefs.getString(KEY_PACE, null), OperatingPace.entries, OperatingPace.DEFAULT)
    fun setOperatingPace(pace: OperatingPace) = prefs.edit().putString(KEY_PACE, pace.name).apply()

    fun capsuleMode(): CapsuleMode = enumOr(prefs.getString(KEY_CAPSULE, null), CapsuleMode.entries, CapsuleMode.DEFAULT)
    fun setCapsuleMode(mode: CapsuleMode) {
        prefs.edit().putString(KEY_CAPSULE, mode.name).apply()
        capsuleModes.value = mode
    }
    fun capsuleModeChanges(): Flow<CapsuleMode> = capsuleModes.asStateFlow()

    /** Where the user last docked the capsule pill, and how tall they last dragged its card. */
    fun capsuleDock(): CapsuleDocking = CapsuleDocking(
        enumOr(prefs.getString(KEY_DOCK_SIDE, null), DockSide.entries, CapsuleDocking().side),
        prefs.getFloat(KEY_DOCK_FRACTION, CapsuleDocking().fraction),
    )
    fun setCapsuleDock(dock: CapsuleDocking) =
        prefs.edit().putString(KEY_DOCK_SIDE, dock.side.name).putFloat(KEY_DOCK_FRACTION, dock.fraction).apply()
    fun capsuleCardFraction(): Float = prefs.getFloat(KEY_CARD_FRACTION, CardDocking.DEFAULT_FRACTION)
    fun setCapsuleCardFraction(fraction: Float) = prefs.edit().putFloat(KEY_CARD_FRACTION, fraction).apply()

    fun themeMode(): ThemeMode = enumOr(prefs.getString(KEY_THEME, null), ThemeMode.entries, ThemeMode.System)
    fun setThemeMode(mode: ThemeMode) {
        prefs.edit().putString(KEY_THEME, mode.name).apply()
        themeModes.value = mode
    }
    fun themeModeChanges(): Flow<ThemeMode> = themeModes.asStateFlow()

    private fun <E : Enum<E>> enumOr(name: String?, entries: List<E>, default: E): E =
        entries.firstOrNull { it.name == name } ?: default

    companion object {
        private const val PREFS = "mika_flags"
        private const val KEY_SPEED = "speed"
        private const val KEY_PARALLEL_MAX = "parallel_max"
        private const val KEY_STEP_LIMIT = "task_step_limit"
        private const val KEY_KEEP_SCREEN_ON = "keep_screen_on"
        private const val KEY_MUTE_TARGET = "mute_target"
        private const val KEY_SELF_CONFIG = "self_config"
        private const val KEY_PACE = "operating_pace"
        private const val KEY_CAPSULE = "capsule_mode"
        private const val KEY_THEME = "theme_mode"
        private const val KEY_DOCK_SIDE = "capsule_dock_side"
        private const val KEY_DOCK_FRACTION = "capsule_dock_fraction"
        private const val KEY_CARD_FRACTION = "capsule_card_fraction"
        private const val DEFAULT_PARALLEL_MAX = 2

        @Volatile
        private var instance: FeatureFlags? = null

        fun get(context: Context): FeatureFlags = instance ?: synchronized(this) {
            instance ?: FeatureFlags(
                context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE),
            ).also { instance = it }
        }
    }
}
