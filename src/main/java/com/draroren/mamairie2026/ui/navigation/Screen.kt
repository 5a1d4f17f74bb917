/*
 * Defines the closed set of app destinations, each a singleton object carrying a route string, a
 * display title and a filled/outlined icon pair. Because the class is sealed, every subtype is
 * declared here, so a `when` over Screen can be exhaustive without an else branch. All six routes
 * are distinct lowercase strings, and renaming one changes anything that looks screens up by that
 * string.
 */
package com.draroren.mamairie2026.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.CompareArrows
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.HowToVote
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.TravelExplore
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.CompareArrows
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.HowToVote
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.TravelExplore
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * In every subtype selectedIcon is the Filled variant and unselectedIcon the Outlined one of the
 * same glyph, so only the selection state decides which is drawn.
 */
sealed class Screen(
    val route: String,
    val title: String,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector
) {
    data object Home : Screen(
        route = "accueil",
        title = "Accueil",
        selectedIcon = Icons.Filled.Home,
        unselectedIcon = Icons.Outlined.Home
    )

    data object Resultats : Screen(
        route = "resultats",
        title = "Résultats",
        selectedIcon = Icons.Filled.HowToVote,
        unselectedIcon = Icons.Outlined.HowToVote
    )

    data object Analyse : Screen(
        route = "analyse",
        title = "Analyse",
        selectedIcon = Icons.Filled.BarChart,
        unselectedIcon = Icons.Outlined.BarChart
    )

    data object Recherche : Screen(
        route = "recherche",
        title = "Recherche",
        selectedIcon = Icons.Filled.Search,
        unselectedIcon = Icons.Outlined.Search
    )

    /**
     * The title "Comparer" differs from both the object name and the route, so title and route
     * cannot stand in for each other here.
     */
    data object Comparateur : Screen(
        route = "comparateur",
        title = "Comparer",
        selectedIcon = Icons.Filled.CompareArrows,
        unselectedIcon = Icons.Outlined.CompareArrows
    )

    /**
     * The only subtype not included in bottomNavItems.
     */
    data object Explorer : Screen(
        route = "explorer",
        title = "Explorer",
        selectedIcon = Icons.Filled.TravelExplore,
        unselectedIcon = Icons.Outlined.TravelExplore
    )
}
