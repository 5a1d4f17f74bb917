package com.draroren.mamairie2026.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.draroren.mamairie2026.viewmodel.MainViewModel

@Composable
fun ComparateurScreen(viewModel: MainViewModel) {
    Text("Comparateur")
}
