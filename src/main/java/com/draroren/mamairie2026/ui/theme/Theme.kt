package com.draroren.mamairie2026.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val LightColors = lightColorScheme(
    primary = BleuFrance,
    onPrimary = Color.White,
    primaryContainer = PrimaryContainerLight,
    onPrimaryContainer = OnPrimaryContainerLight,
    secondary = RougeFrance,
    onSecondary = Color.White,
    tertiary = VertEcolo,
    background = FondClair,
    onBackground = GrisFonce,
    surface = FondClair,
    onSurface = GrisFonce,
    surfaceVariant = SurfaceVariantLight,
    onSurfaceVariant = OnSurfaceVariantLight,
    outline = OutlineLight,
    outlineVariant = OutlineVariantLight,
    error = RougeMoyen,
    errorContainer = ErrorContainerLight,
    onErrorContainer = OnErrorContainerLight
)

private val DarkColors = darkColorScheme(
    primary = BleuClair,
    onPrimary = BleuFonce,
    primaryContainer = PrimaryContainerDark,
    onPrimaryContainer = OnPrimaryContainerDark,
    secondary = RougeMoyen,
    onSecondary = Color.White,
    tertiary = VertEcolo,
    background = FondFonce,
    onBackground = GrisClair,
    surface = FondFonce,
    onSurface = GrisClair,
    surfaceVariant = SurfaceVariantDark,
    onSurfaceVariant = OnSurfaceVariantDark,
    outline = OutlineDark,
    outlineVariant = OutlineVariantDark,
    error = RougeFrance,
    errorContainer = ErrorContainerDark,
    onErrorContainer = OnErrorContainerDark
)

/** Thème de l'application, clair ou sombre selon le système. */
@Composable
fun MaMairieTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors, content = content)
}
