package com.draroren.mamairie2026.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.TravelExplore
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.draroren.mamairie2026.viewmodel.MainViewModel
import java.util.Locale

@Composable
fun HomeScreen(viewModel: MainViewModel, onExplore: () -> Unit) {
    val tour by viewModel.selectedTour.collectAsState()
    val stats by viewModel.dbStats.collectAsState()
    val liveLoaded by viewModel.isLiveStatsLoaded.collectAsState()
    val updateInfo by viewModel.datasetUpdateInfo.collectAsState()
    val online by viewModel.isOnline.collectAsState()

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Municipales 2026", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)

        if (!online) {
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
                Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.CloudOff, contentDescription = null)
                    Text("Hors ligne : les données se rechargeront au retour de la connexion.",
                        modifier = Modifier.padding(start = 8.dp))
                }
            }
        }

        updateInfo?.let { info ->
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)) {
                Row(modifier = Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(info, modifier = Modifier.weight(1f))
                    IconButton(onClick = { viewModel.clearDatasetUpdateInfo() }) {
                        Icon(Icons.Default.Close, contentDescription = "Fermer")
                    }
                }
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(selected = tour == 1, onClick = { viewModel.selectTour(1) }, label = { Text("Tour 1") })
            FilterChip(selected = tour == 2, onClick = { viewModel.selectTour(2) }, label = { Text("Tour 2") })
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Chiffres du tour $tour", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    if (!liveLoaded) CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                }
                Text("Candidatures : ${"%,d".format(Locale.FRANCE, stats?.totalCandidatures ?: 0L)}")
                Text("Communes : ${"%,d".format(Locale.FRANCE, stats?.totalCommunes ?: 0L)}")
            }
        }

        Button(onClick = onExplore, modifier = Modifier.fillMaxWidth()) {
            Icon(Icons.Default.TravelExplore, contentDescription = null)
            Text("Explorer les candidatures", modifier = Modifier.padding(start = 8.dp))
        }
    }
}
