/*
 * Declares the app's Compose color palette as top-level constants: flag tones, semantic and
 * neutral shades, one color per political leaning, and light and dark surface variants.
 * getBlocColor maps a bloc code to its leaning color by exact, case-sensitive match, so "gau" or
 * an empty string falls through to NuanceDivers.
 */
package com.draroren.mamairie2026.ui.theme

import androidx.compose.ui.graphics.Color

// ─── Couleurs officielles La France ────────────────────────────────────────────
val BleuFrance = Color(0xFF002395)
val RougeFrance = Color(0xFFED2939)      // Rouge officiel
val BleuFonce = Color(0xFF0D47A1)
val BleuClair = Color(0xFF42A5F5)
val RougeMoyen = Color(0xFFE53935)

// ─── Couleurs sémantiques ────────────────────────────────────────────────────────
val VertEcolo = Color(0xFF2E7D32)        // Écologie
val Orange = Color(0xFFF57C00)

val GrisFonce = Color(0xFF212121)
val GrisClair = Color(0xFFBDBDBD)
val FondClair = Color(0xFFFAFAFA)
val FondFonce = Color(0xFF121212)

// ─── Couleurs par nuance politique ──────────────────────────────────────────────
val NuanceExtremeGauche = Color(0xFFCC0000)
val NuanceGauche = Color(0xFFFF4444)
val NuanceCentre = Color(0xFFFF8800)
val NuanceDroite = Color(0xFF0066CC)
val NuanceExtremeDroite = Color(0xFF1A1A5E)
val NuanceEcologiste = Color(0xFF00C853)
/**
 * Also the fallback that getBlocColor returns for every unmatched bloc code.
 */
val NuanceDivers = Color(0xFF9E9E9E)

// ─── Surface variants ───────────────────────────────────────────────────────────
val SurfaceVariantLight = Color(0xFFE7E0EC)
val OnSurfaceVariantLight = Color(0xFF49454F)
val OutlineLight = Color(0xFF79747E)
val OutlineVariantLight = Color(0xFFCAC4D0)
val PrimaryContainerLight = Color(0xFFD6E4FF)
val OnPrimaryContainerLight = Color(0xFF001B3E)
val ErrorContainerLight = Color(0xFFF9DEDC)
val OnErrorContainerLight = Color(0xFF410002)

/**
 * Dark variants reuse light values in swapped roles: this equals OnSurfaceVariantLight, and
 * OnSurfaceVariantDark equals OutlineVariantLight.
 */
val SurfaceVariantDark = Color(0xFF49454F)
val OnSurfaceVariantDark = Color(0xFFCAC4D0)
val OutlineDark = Color(0xFF938F99)
val OutlineVariantDark = Color(0xFF49454F)
/**
 * Same value as BleuFonce but a separate constant, so editing one leaves the other unchanged.
 */
val PrimaryContainerDark = Color(0xFF0D47A1)
val OnPrimaryContainerDark = Color(0xFFD6E4FF)
val ErrorContainerDark = Color(0xFF93000A)
val OnErrorContainerDark = Color(0xFFF9DEDC)

// ─── Helper nuance ──────────────────────────────────────────────────────────────
fun getBlocColor(bloc: String): Color = when (bloc) {
    "DTE" -> NuanceDroite
    "ECO" -> NuanceEcologiste
    "EXD" -> NuanceExtremeDroite
    "EXG" -> NuanceExtremeGauche
    "GAU" -> NuanceGauche
    "CENT" -> NuanceCentre
    else -> NuanceDivers
}
