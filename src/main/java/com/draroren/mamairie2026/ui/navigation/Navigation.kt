/*
 * Lists five Screen destinations in a fixed order, leaving Screen.Explorer out.
 */
package com.draroren.mamairie2026.ui.navigation

val bottomNavItems = listOf(
    Screen.Home,
    Screen.Resultats,
    Screen.Analyse,
    Screen.Recherche,
    Screen.Comparateur
)
