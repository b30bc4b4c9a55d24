/*
 * Builds the app's Compose theme. It picks dark or light from a stored override or the system,
 * chooses a palette, maps that palette onto Material 3 color slots, and provides it to the content
 * along with the layout direction and a reduce-motion flag. When a host class can be loaded by
 * name, its static color fields replace the built-in palette. A once-per-second poll fingerprints
 * those fields, so the palette is rebuilt only when they change, and any reflection failure falls
 * back to the built-in palette. Edge-to-edge system bar styling is a separate call that activities
 * make themselves.
 */
package com.pelberio.mika.ui.theme

import android.graphics.Color
import android.content.Context
import android.provider.Settings
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.settings.ThemeMode
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Whether animations should be reduced; provided by [MikaTheme].
 */
val LocalReduceMotion = staticCompositionLocalOf { false }

private val LightScheme = scheme(lightColors)
private val DarkScheme = scheme(darkColors)

/**
 * True when the system disables animations (animator_duration_scale == 0).
 */
fun animationsOff(context: Context): Boolean =
    Settings.Global.getFloat(
        context.contentResolver,
        Settings.Global.ANIMATOR_DURATION_SCALE,
        1f,
    ) == 0f

/**
 * The effective dark/light choice: follow the system, or a stored theme
 * override from [FeatureFlags]. Used as [MikaTheme]'s default.
 */
@Composable
fun appearanceDark(): Boolean {
    val context = LocalContext.current
    // Keyed on the context, so the flags object is looked up once per context rather than on every
    // recomposition.
    val flags = remember(context) { FeatureFlags.get(context) }
    // compose the setting so a live toggle recolors the whole UI.
    val mode by remember(flags) { flags.themeModeChanges() }.collectAsState(flags.themeMode())
    return when (mode) {
        ThemeMode.Light -> false
        ThemeMode.Dark -> true
        // Reads the current configuration, so a system dark-mode switch recomposes callers.
        ThemeMode.System -> isSystemInDarkTheme()
    }
}

/**
 * Applies Mika's transparent system bars for [dark].
 */
fun systemBarsFor(activity: ComponentActivity, dark: Boolean) {
    // For light bars the second argument is the scrim the library falls back to where dark icons
    // cannot be drawn over the bar.
    activity.enableEdgeToEdge(
        statusBarStyle = if (dark) SystemBarStyle.dark(Color.TRANSPARENT)
        else SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
        navigationBarStyle = if (dark) SystemBarStyle.dark(Color.argb(0x80, 0x1b, 0x1b, 0x1b))
        else SystemBarStyle.light(Color.argb(0xe6, 0xff, 0xff, 0xff), Color.argb(0x80, 0x1b, 0x1b, 0x1b)),
    )
}

/**
 * The dark default comes from appearanceDark. reduceMotion is only what the caller passes, with
 * false when it is omitted.
 */
@Composable
fun MikaTheme(
    dark: Boolean = appearanceDark(),
    reduceMotion: Boolean = false,
    content: @Composable () -> Unit,
) {
    val base = if (dark) darkColors else lightColors
    // Keyed on base, so flipping dark restarts the poll. Setting an equal string does not change
    // state, so recomposition happens only when the fingerprint differs.
    val revision by produceState(initialValue = hostThemeStamp(), key1 = base) {
        // Re-read the host palette every second.
        while (isActive) {
            delay(1_000L)
            value = hostThemeStamp()
        }
    }
    // hostColors reruns only when the mode or the host fingerprint changes, not on every poll
    // tick.
    val colors = remember(base, revision) { hostColors(base) }
    val scheme = scheme(colors)
    // The direction comes from the resource configuration, so right-to-left locales mirror the
    // whole tree.
    val direction = if (LocalContext.current.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
        LayoutDirection.Rtl
    } else {
        LayoutDirection.Ltr
    }
    CompositionLocalProvider(
        LocalLayoutDirection provides direction,
        LocalMikaColors provides colors,
        LocalReduceMotion provides reduceMotion,
    ) {
        MaterialTheme(
            colorScheme = scheme,
        ) {
            // Set inside MaterialTheme, so text and icons default to the palette's ink.
            CompositionLocalProvider(LocalContentColor provides colors.ink, content = content)
        }
    }
}

/** Maps a palette onto Material 3 slots. */
private fun scheme(c: MikaColors): ColorScheme {
    // Slots that are not overridden below keep the Material defaults for that brightness.
    val base = if (c.isDark) darkColorScheme() else lightColorScheme()
    // Every surface container tier maps to the same surface, so elevation tones stay flat.
    return base.copy(
        primary = c.accent,
        onPrimary = c.onAccent,
        primaryContainer = c.accentSoft,
        onPrimaryContainer = c.accent,
        secondary = c.accent,
        onSecondary = c.onAccent,
        background = c.bg,
        onBackground = c.ink,
        surface = c.surface,
        onSurface = c.ink,
        surfaceVariant = c.fill,
        onSurfaceVariant = c.ink2,
        surfaceTint = c.surface,
        error = c.bad,
        onError = c.onAccent,
        outline = c.ink3,
        outlineVariant = c.hair,
        surfaceDim = c.surface,
        surfaceContainerHigh = c.surface,
        surfaceContainerHighest = c.surface,
        surfaceContainerLow = c.surface,
        surfaceContainerLowest = c.surface,
    )
}

/** Fingerprint of the host palette; empty when it is unavailable. */
private fun hostThemeStamp(): String {
    // A missing class or field, or a non-int field, yields an empty stamp instead of throwing.
    return runCatching {
        val host = Class.forName("cn.ka587.xingling.NativeUi")
        // The eight field values are joined in this fixed order, so a change in any one of them
        // yields a different string.
        listOf("BACKGROUND", "TEXT", "PANEL", "CONTROL", "MUTED", "BORDER", "ACCENT", "ASSISTANT_BUBBLE")
            .joinToString(",") {
                val field = host.getDeclaredField(it)
                // Needed for non-public fields. getInt(null) works because the fields are read as
                // statics.
                field.isAccessible = true
                field.getInt(null).toString()
            }
    }.getOrDefault("")
}

/** Adopts the host app's palette when it is present; otherwise returns [base]. */
private fun hostColors(base: MikaColors): MikaColors {
    // Any reflection failure returns base unchanged.
    return runCatching {
        val host = Class.forName("cn.ka587.xingling.NativeUi")
        fun value(name: String): Int {
            val field = host.getDeclaredField(name)
            field.isAccessible = true
            return field.getInt(null)
        }
        fun color(name: String): androidx.compose.ui.graphics.Color {
            return androidx.compose.ui.graphics.Color(value(name))
        }
        val bg = color("BACKGROUND")
        val onColor = color("TEXT")
        val detected = value("BACKGROUND")
        val panel = color("PANEL")
        val control = color("CONTROL")
        val muted = color("MUTED")
        val border = color("BORDER")
        val message = color("ASSISTANT_BUBBLE")
        // When background and text are the same int the palette has no contrast, so the host
        // palette is ignored.
        if (detected == value("TEXT")) return base
        // Brightness follows the host background rather than the dark flag; a white background
        // (luminance 1) counts as light, and black (0) counts as dark.
        val hostIsDark = Color.luminance(value("BACKGROUND")) < 0.5
        // Status colors and shadows that the host does not supply come from the built-in palette
        // matching the host's brightness.
        val defaults = if (hostIsDark) darkColors else lightColors
        val accent = color("ACCENT")
        // Text on the accent is black for bright accents, such as luminance 0.9, and white for
        // darker ones.
        val accentText = if (Color.luminance(value("ACCENT")) > 0.45) {
            androidx.compose.ui.graphics.Color.Black
        } else {
            androidx.compose.ui.graphics.Color.White
        }
        // The arguments are positional, so their order must follow the MikaColors constructor.
        // Several host colors fill more than one slot.
        MikaColors(
            bg,
            panel,
            control,
            onColor,
            muted,
            muted,
            border,
            border,
            accent,
            accent.copy(alpha = .16f),
            accentText,
            defaults.ok,
            defaults.okSoft,
            defaults.warn,
            defaults.warnSolid,
            defaults.warnSoft,
            defaults.bad,
            defaults.badSoft,
            control,
            message,
            control,
            panel,
            border,
            defaults.cardShadow,
            defaults.floatShadow,
            defaults.thumb,
            defaults.series,
            defaults.seriesOther,
            border,
            hostIsDark,
        )
    }.getOrDefault(base)
}
