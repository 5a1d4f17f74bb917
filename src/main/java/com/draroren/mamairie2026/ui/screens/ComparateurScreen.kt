package com.draroren.mamairie2026.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.draroren.mamairie2026.data.ResultatCommune
import com.draroren.mamairie2026.viewmodel.MainViewModel
import java.util.Locale

/**
 * Comparateur : deux communes du tour sélectionné, ou une commune au tour 1 et au tour 2,
 * résultats côte à côte.
 */
@Composable
fun ComparateurScreen(viewModel: MainViewModel) {
    val departements by viewModel.departements.collectAsState()
    val communes1 by viewModel.comparateurCommunes1.collectAsState()
    val communes2 by viewModel.comparateurCommunes2.collectAsState()
    val result1 by viewModel.compareResult1.collectAsState()
    val result2 by viewModel.compareResult2.collectAsState()
    val loading by viewModel.isLoadingCompare.collectAsState()
    val error by viewModel.compareError.collectAsState()
    var mode by remember { mutableStateOf(CompareMode.DEUX_COMMUNES) }
    var dept1 by remember { mutableStateOf<String?>(null) }
    var commune1 by remember { mutableStateOf<String?>(null) }
    var dept2 by remember { mutableStateOf<String?>(null) }
    var commune2 by remember { mutableStateOf<String?>(null) }

    fun choisirMode(m: CompareMode) {
        if (m == mode) return
        mode = m
        viewModel.clearCompareResults()
    }

    // Département choisi (ou effacé) pour la section n° index : recharge ou vide ses communes
    fun choisirDept(index: Int, dept: String?) {
        if (index == 1) { dept1 = dept; commune1 = null } else { dept2 = dept; commune2 = null }
        if (dept != null) viewModel.loadComparateurCommunes(index, dept) else viewModel.clearComparateurCommunes(index)
    }

    fun comparer() {
        val d1 = dept1 ?: return
        val c1 = commune1 ?: return
        if (mode == CompareMode.T1_T2) viewModel.loadCompareT1T2(d1, c1)
        else viewModel.loadCompareResults(d1, c1, dept2 ?: return, commune2 ?: return)
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Comparateur", style = MaterialTheme.typography.titleLarge)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(selected = mode == CompareMode.DEUX_COMMUNES, onClick = { choisirMode(CompareMode.DEUX_COMMUNES) },
                label = { Text("Deux communes") })
            FilterChip(selected = mode == CompareMode.T1_T2, onClick = { choisirMode(CompareMode.T1_T2) },
                label = { Text("Tour 1 / Tour 2") })
        }

        Choix("Département 1", dept1, departements) { choisirDept(1, it) }
        Choix("Commune 1", commune1, communes1) { commune1 = it }
        if (mode == CompareMode.DEUX_COMMUNES) {
            Choix("Département 2", dept2, departements) { choisirDept(2, it) }
            Choix("Commune 2", commune2, communes2) { commune2 = it }
        }
        Button(
            onClick = { comparer() },
            enabled = commune1 != null && (mode == CompareMode.T1_T2 || commune2 != null),
            modifier = Modifier.fillMaxWidth()
        ) { Text("Lancer la comparaison") }

        if (loading) CircularProgressIndicator()
        error?.let { ErrorRetry(it) { comparer() } }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf(result1, result2).forEachIndexed { i, r ->
                Box(modifier = Modifier.weight(1f)) {
                    r?.let { ResultatColonne(if (mode == CompareMode.T1_T2) "Tour ${i + 1}" else it.libelleCommune, it) }
                }
            }
        }
    }
}

/** Choix parmi [options] ; la croix efface le choix (onPick(null)). */
@Composable
private fun Choix(label: String, value: String?, options: List<String>, onPick: (String?) -> Unit) {
    Picker(value = value ?: "", label = { Text(label) }, onClear = value?.let { { onPick(null) } },
        clearDescription = "Effacer $label") { close ->
        options.forEach { option ->
            DropdownMenuItem(text = { Text(option) }, onClick = { close(); onPick(option) })
        }
    }
}

@Composable
private fun ResultatColonne(titre: String, r: ResultatCommune) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(titre, fontWeight = FontWeight.Bold)
            Text("Participation : ${pct(r.pctParticipation)}")
            Text("Abstention : ${pct(r.pctAbstention)}")
            r.listes.forEach { l ->
                Text(l.libelleListe, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp))
                Text(l.nomTeteListe, style = MaterialTheme.typography.bodySmall)
                Text("${l.totalVoix} voix (${pct(l.pctVoixExprimes)})", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

private fun pct(value: Double) = "%.1f %%".format(Locale.FRANCE, value)
