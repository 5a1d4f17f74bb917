package com.draroren.mamairie2026.ui.screens

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.draroren.mamairie2026.MainActivity
import com.draroren.mamairie2026.host.Host
import com.draroren.mamairie2026.waitFor
import com.draroren.mamairie2026.withHeldRequests
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 5: the Analyse screen against the stub's rows, and a department left while it loads. */
@RunWith(RobolectricTestRunner::class)
class AnalyseScreenTest {
    init { Host.start() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val vm get() = rule.activity.viewModel

    private fun choisir(dept: String) {
        rule.onNodeWithText("Département").performClick()
        rule.onNodeWithText(dept).performScrollTo().performClick()
        rule.waitFor { !vm.isLoadingCandidatures.value && !vm.isLoadingStats.value && !vm.isLoadingRepartition.value }
    }

    private fun voir(texte: String) = rule.onNodeWithText(texte).assertExists()

    @Test
    fun analyseInTourOneThenTourTwoWithoutCandidaturesBackToTourOne() {
        // The dataset check reloads the analysis in tour 2 when it ends: let it end first
        rule.waitFor { vm.datasetUpdateInfo.value != null }
        rule.onNodeWithContentDescription("Analyse", useUnmergedTree = true).performClick()
        voir("Sélectionnez un département")

        // Bouches-du-Rhône, tour 1: 16 rows, 7 F / 9 M; 5 heads (2 F), LDVD twice;
        // % Votants of its 4 bureau rows average 54.3725
        choisir("Bouches-du-Rhône")
        voir("Femmes : 7 (43,8 %)")
        voir("Hommes : 9 (56,3 %)")
        voir("Têtes de liste : 5 (2 femmes, 3 hommes)")
        voir("LDVD : 2 listes")
        voir("LUG : 1 liste")
        voir("Participation moyenne : 54,4 %")

        // Cantal, tour 2: no candidatures; Aurillac's results give 740 and 630 of 1370 exprimés
        rule.runOnUiThread { vm.selectTour(2) }
        choisir("Cantal")
        voir("Aucune candidature trouvée pour ce département.")
        voir("LDVG : 740 voix, 54,0 % des exprimés, 1 commune")
        voir("LDVD : 630 voix, 46,0 % des exprimés, 1 commune")

        // Back to tour 1 for Cantal: 13 rows, 6 F / 7 M
        rule.onNodeWithText("Voir les données du 1er tour").performScrollTo().performClick()
        rule.waitFor { vm.selectedTour.value == 1 && !vm.isLoadingCandidatures.value && !vm.isLoadingStats.value }
        voir("Femmes : 6 (46,2 %)")
        voir("Participation moyenne : 60,6 %")
    }

    @Test
    fun aDepartmentLeftWhileItsSampleLoadsLeavesTheNewOne() {
        // The Bouches-du-Rhône's answers are held back until the Cantal is shown; the rest is the stub's
        withHeldRequests("Bouches") { release ->
            vm.loadAnalyseData("Bouches-du-Rhône")
            vm.loadAnalyseData("Cantal")
            rule.waitFor { !vm.isLoadingCandidatures.value }
            release()
            assertEquals(setOf("Cantal"), vm.candidatures.value.map { it.departement }.toSet())
        }
    }
}
