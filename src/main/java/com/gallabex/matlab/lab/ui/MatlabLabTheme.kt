/*
 * Builds the app's Material 3 theme from two fixed color schemes, a light one seeded with a blue
 * primary and orange secondary, and a dark one with its own literals. The composable picks one
 * scheme by a flag that defaults to the system dark setting. It pairs that scheme with the
 * package's appShapes and appTypography.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Shared seed colors; only the light scheme references them, while the dark scheme spells out its
 * own literals.
 */
private val MatlabBlue = Color(0xFF2F66F5)
private val MatlabOrange = Color(0xFFF28C48)

/**
 * Each on* color is the content color drawn on top of its paired role; any role not listed keeps
 * the default that lightColorScheme supplies.
 */
private val LightColors = lightColorScheme(
    primary = MatlabBlue,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE9EFFF),
    onPrimaryContainer = Color(0xFF153274),
    secondary = MatlabOrange,
    onSecondary = Color(0xFF351400),
    secondaryContainer = Color(0xFFFFDBC5),
    onSecondaryContainer = Color(0xFF351000),
    tertiary = Color(0xFF167D89),
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFD5F5F8),
    onTertiaryContainer = Color(0xFF002022),
    background = Color(0xFFF6F7FB),
    onBackground = Color(0xFF182033),
    surface = Color.White,
    onSurface = Color(0xFF182033),
    surfaceVariant = Color(0xFFEEF1F7),
    onSurfaceVariant = Color(0xFF667085),
    error = Color(0xFFBA1A1A),
    onError = Color.White,
    outline = Color(0xFF727B8D),
    outlineVariant = Color(0xFFDDE2EB),
)

/**
 * Overrides the same 22 roles as the light scheme, so no customized role falls back to a library
 * default in only one mode.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF9DB7FF),
    onPrimary = Color(0xFF0A1C4A),
    primaryContainer = Color(0xFF24386B),
    onPrimaryContainer = Color(0xFFDCE4FF),
    secondary = Color(0xFFFFB27A),
    onSecondary = Color(0xFF542100),
    secondaryContainer = Color(0xFF733600),
    onSecondaryContainer = Color(0xFFFFDBC5),
    tertiary = Color(0xFF78D4DE),
    onTertiary = Color(0xFF00363B),
    tertiaryContainer = Color(0xFF214A50),
    onTertiaryContainer = Color(0xFFB5EBF0),
    background = Color(0xFF10131A),
    onBackground = Color(0xFFEEF1F7),
    surface = Color(0xFF171B24),
    onSurface = Color(0xFFEEF1F7),
    surfaceVariant = Color(0xFF252A36),
    onSurfaceVariant = Color(0xFFC3C8D4),
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
    outline = Color(0xFF8D96A8),
    outlineVariant = Color(0xFF353B48),
)

/**
 * darkTheme is read from the system setting at composition time unless the caller passes true or
 * false to force a mode.
 */
@Composable
fun MatlabLabTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Only the color scheme varies with the flag; shapes and typography stay the same in both
    // modes.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        shapes = appShapes,
        typography = appTypography,
        content = content,
    )
}
