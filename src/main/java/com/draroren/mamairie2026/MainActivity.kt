package com.draroren.mamairie2026

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.draroren.mamairie2026.ui.navigation.Screen
import com.draroren.mamairie2026.ui.navigation.bottomNavItems
import com.draroren.mamairie2026.ui.screens.AnalyseScreen
import com.draroren.mamairie2026.ui.screens.ComparateurScreen
import com.draroren.mamairie2026.ui.screens.ExplorerScreen
import com.draroren.mamairie2026.ui.screens.HomeScreen
import com.draroren.mamairie2026.ui.screens.RechercheScreen
import com.draroren.mamairie2026.ui.screens.ResultatsScreen
import com.draroren.mamairie2026.ui.theme.MaMairieTheme
import com.draroren.mamairie2026.util.AdManager
import com.draroren.mamairie2026.viewmodel.MainViewModel
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    internal val viewModel: MainViewModel by viewModels()
    private lateinit var adManager: AdManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AdManager.initialize(this)
        adManager = AdManager(this).also { it.load() }
        // Une interstitielle à chaque changement de tour
        lifecycleScope.launch { viewModel.showAdEvent.collect { adManager.show() } }
        setContent { MaMairieTheme { MainScreen(viewModel) } }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        viewModel.onMemoryLow()
    }
}

@Composable
private fun MainScreen(viewModel: MainViewModel) {
    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route
    Scaffold(
        bottomBar = {
            NavigationBar {
                bottomNavItems.forEach { screen ->
                    val selected = currentRoute == screen.route
                    NavigationBarItem(
                        selected = selected,
                        onClick = {
                            navController.navigate(screen.route) {
                                popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                launchSingleTop = true
                                restoreState = true
                            }
                        },
                        icon = { Icon(if (selected) screen.selectedIcon else screen.unselectedIcon, contentDescription = screen.title) },
                        label = { Text(screen.title) }
                    )
                }
            }
        }
    ) { padding ->
        NavHost(navController, startDestination = Screen.Home.route, modifier = Modifier.padding(padding)) {
            composable(Screen.Home.route) {
                HomeScreen(viewModel, onExplore = { navController.navigate(Screen.Explorer.route) })
            }
            composable(Screen.Explorer.route) { ExplorerScreen(viewModel) }
            composable(Screen.Resultats.route) { ResultatsScreen(viewModel) }
            composable(Screen.Analyse.route) { AnalyseScreen(viewModel) }
            composable(Screen.Recherche.route) { RechercheScreen(viewModel) }
            composable(Screen.Comparateur.route) { ComparateurScreen(viewModel) }
        }
    }
}
