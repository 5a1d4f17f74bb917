package com.draroren.mamairie2026.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.draroren.mamairie2026.ui.theme.BleuFrance
import com.draroren.mamairie2026.ui.theme.RougeFrance
import com.draroren.mamairie2026.ui.theme.getBlocColor
import com.draroren.mamairie2026.viewmodel.MainViewModel
import java.util.Locale

/**
 * Analyse d'un département : parité, têtes de liste, listes par nuance et participation.
 * Au second tour, sans candidatures, la répartition des nuances tirée des résultats.
 */
@Composable
fun AnalyseScreen(viewModel: MainViewModel) {
    val tour by viewModel.selectedTour.collectAsState()
    val departements by viewModel.departements.collectAsState()
    val dept by viewModel.selectedDepartement.collectAsState()
    val candidatures by viewModel.candidatures.collectAsState()
    val loadingCandidatures by viewModel.isLoadingCandidatures.collectAsState()
    val candidaturesError by viewModel.candidaturesError.collectAsState()
    val stats by viewModel.statsDepartement.collectAsState()
    val loadingStats by viewModel.isLoadingStats.collectAsState()
    val statsError by viewModel.statsError.collectAsState()
    val repartition by viewModel.repartitionNuances.collectAsState()
    val loadingRepartition by viewModel.isLoadingRepartition.collectAsState()

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Picker(value = dept ?: "", label = ComposableSingletonsAnalyseScreenKt.departementLabel) { close ->
            departements.forEach { d ->
                DropdownMenuItem(text = { Text(d) }, onClick = {
                    close()
                    viewModel.loadAnalyseData(d)
                })
            }
        }

        val d = dept
        if (d == null) {
            Card(modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsAnalyseScreenKt.selectDepartementPrompt)
            return@Column
        }

        when {
            loadingCandidatures -> CircularProgressIndicator()
            candidatures.isNotEmpty() -> {
                val femmes = candidatures.count { it.sexe == "F" }
                val hommes = candidatures.count { it.sexe == "M" }
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Parité (${nb(femmes + hommes, "candidat")})", fontWeight = FontWeight.Bold)
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                            val slices = listOf(
                                PieSlice("Femmes", femmes.toFloat(), RougeFrance),
                                PieSlice("Hommes", hommes.toFloat(), BleuFrance)
                            )
                            Canvas(modifier = Modifier.size(96.dp)) {
                                val total = slices.sumOf { it.value.toDouble() }.toFloat()
                                var debut = -90f
                                slices.forEach { s ->
                                    val angle = if (total > 0f) 360f * s.value / total else 0f
                                    drawArc(s.color, debut, angle, useCenter = true)
                                    debut += angle
                                }
                            }
                            Column {
                                slices.forEach { s ->
                                    val n = s.value.toInt()
                                    Legende(s.color, "${s.label} : $n (${pct(100.0 * n / maxOf(1, femmes + hommes))})")
                                }
                            }
                        }
                    }
                }

                // Une tête de liste par liste : elles servent aussi au décompte des listes
                val tetes = candidatures.filter { it.teteListe == "OUI" }
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Têtes de liste : ${tetes.size} (${nb(tetes.count { it.sexe == "F" }, "femme")}, " +
                            "${nb(tetes.count { it.sexe == "M" }, "homme")})", fontWeight = FontWeight.Bold)
                        Text("Listes par nuance", style = MaterialTheme.typography.titleSmall)
                        tetes.groupingBy { it.codeNuanceListe }.eachCount().entries
                            .sortedWith(DescendingByValueComparator())
                            .forEach { (code, n) -> Legende(getBlocColor(code), "$code : ${nb(n, "liste")}") }
                    }
                }
            }
            else -> {
                val erreur = candidaturesError
                if (erreur != null) Text(erreur, color = MaterialTheme.colorScheme.error)
                else Card(modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsAnalyseScreenKt.noCandidaturePanel)
                // Second tour sans candidatures : répartition des nuances d'après les résultats
                if (tour == 2) {
                    if (loadingRepartition) CircularProgressIndicator()
                    repartition?.let { r ->
                        Card(modifier = Modifier.fillMaxWidth()) {
                            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                Text("Nuances au second tour", fontWeight = FontWeight.Bold)
                                r.nuances.forEach { n ->
                                    Legende(getBlocColor(n.nuance), "${n.nuance} : ${"%,d".format(Locale.FRANCE, n.totalVoix)} voix, " +
                                        "${pct(n.pctVoixExprimes)} des exprimés, ${nb(n.nbCommunes, "commune")}")
                                }
                            }
                        }
                    }
                    Button(onClick = {
                        // selectTour efface le département : on le recharge ensuite au 1er tour
                        viewModel.selectTour(1)
                        viewModel.loadAnalyseData(d)
                    }, content = ComposableSingletonsAnalyseScreenKt.firstRoundButtonContent)
                }
            }
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Participation", fontWeight = FontWeight.Bold)
                if (loadingStats) CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                statsError?.let { ErrorRetry(it) { viewModel.retryStats() } }
                stats?.let { s ->
                    Text("Participation moyenne : ${pct(s.participationMoyenne)}")
                    Text("Abstention moyenne : ${pct(s.abstentionMoyenne)}")
                    Text("Blancs : ${"%,d".format(Locale.FRANCE, s.totalBlancs)}")
                    Text("Nuls : ${"%,d".format(Locale.FRANCE, s.totalNuls)}")
                }
            }
        }
    }
}

/** Pastille de couleur suivie d'un texte. */
@Composable
private fun Legende(color: Color, texte: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.size(12.dp).background(color, CircleShape))
        Text(texte, modifier = Modifier.padding(start = 8.dp))
    }
}

private fun pct(valeur: Double) = "%.1f %%".format(Locale.FRANCE, valeur)

private fun nb(n: Int, mot: String) = "$n $mot" + if (n > 1) "s" else ""
