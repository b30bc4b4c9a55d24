package com.pelberio.mika.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Mika's palette. [MikaTheme] provides it through [LocalMikaColors]; the host app's palette
 * replaces the neutral slots when it is present.
 */
@Immutable
data class MikaColors(
    val bg: Color,
    val surface: Color,
    val fill: Color,
    val ink: Color,
    val ink2: Color,
    val ink3: Color,
    val hair: Color,
    val edge: Color,
    val accent: Color,
    val accentSoft: Color,
    val onAccent: Color,
    val ok: Color,
    val okSoft: Color,
    val warn: Color,
    val warnSolid: Color,
    val warnSoft: Color,
    val bad: Color,
    val badSoft: Color,
    val greySoft: Color,
    val bubble: Color,
    val neutralSoft: Color,
    val glass: Color,
    val glassEdge: Color,
    val cardShadow: Color,
    val floatShadow: Color,
    val thumb: Color,
    val series: List<Color>,
    val seriesOther: Color,
    val line: Color,
    val isDark: Boolean,
)

val lightColors = MikaColors(
    bg = Color(0xFFF4F4F6),
    surface = Color(0xFFFFFFFF),
    fill = Color(0xFFEDEDF0),
    ink = Color(0xFF17171A),
    ink2 = Color(0xFF5D5D66),
    ink3 = Color(0xFF9A9AA3),
    hair = Color(0x1F000000),
    edge = Color(0x14000000),
    accent = Color(0xFF3B6EF5),
    accentSoft = Color(0x293B6EF5),
    onAccent = Color(0xFFFFFFFF),
    ok = Color(0xFF1F9D55),
    okSoft = Color(0x291F9D55),
    warn = Color(0xFFB7791F),
    warnSolid = Color(0xFFF0A928),
    warnSoft = Color(0x29F0A928),
    bad = Color(0xFFD93F3F),
    badSoft = Color(0x29D93F3F),
    greySoft = Color(0xFFE3E3E8),
    bubble = Color(0xFFEDEDF0),
    neutralSoft = Color(0xFFEDEDF0),
    glass = Color(0xD9FFFFFF),
    glassEdge = Color(0x1A000000),
    cardShadow = Color(0x14000000),
    floatShadow = Color(0x29000000),
    thumb = Color(0xFFFFFFFF),
    series = listOf(Color(0xFF3B6EF5), Color(0xFF1F9D55), Color(0xFFF0A928), Color(0xFFD93F3F), Color(0xFF8E5CF0)),
    seriesOther = Color(0xFFB8B8C0),
    line = Color(0x1F000000),
    isDark = false,
)

val darkColors = MikaColors(
    bg = Color(0xFF0F0F12),
    surface = Color(0xFF1B1B20),
    fill = Color(0xFF26262C),
    ink = Color(0xFFF2F2F5),
    ink2 = Color(0xFFB0B0BA),
    ink3 = Color(0xFF75757F),
    hair = Color(0x26FFFFFF),
    edge = Color(0x1AFFFFFF),
    accent = Color(0xFF6B93FF),
    accentSoft = Color(0x336B93FF),
    onAccent = Color(0xFFFFFFFF),
    ok = Color(0xFF4CC281),
    okSoft = Color(0x334CC281),
    warn = Color(0xFFF0B550),
    warnSolid = Color(0xFFF0A928),
    warnSoft = Color(0x33F0A928),
    bad = Color(0xFFFF6B6B),
    badSoft = Color(0x33FF6B6B),
    greySoft = Color(0xFF303037),
    bubble = Color(0xFF26262C),
    neutralSoft = Color(0xFF26262C),
    glass = Color(0xD91B1B20),
    glassEdge = Color(0x26FFFFFF),
    cardShadow = Color(0x00000000),
    floatShadow = Color(0x66000000),
    thumb = Color(0xFFF2F2F5),
    series = listOf(Color(0xFF6B93FF), Color(0xFF4CC281), Color(0xFFF0B550), Color(0xFFFF6B6B), Color(0xFFAE8BFF)),
    seriesOther = Color(0xFF5A5A63),
    line = Color(0x26FFFFFF),
    isDark = true,
)

/** The palette in use; [MikaTheme] provides it. */
val LocalMikaColors = staticCompositionLocalOf { lightColors }
