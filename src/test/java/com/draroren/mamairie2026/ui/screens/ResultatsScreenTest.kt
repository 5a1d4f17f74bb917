package com.draroren.mamairie2026.ui.screens

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.draroren.mamairie2026.MainActivity
import com.draroren.mamairie2026.host.Host
import com.draroren.mamairie2026.waitFor
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Job 4 through the launched app against the stub's data: the Résultats tab, a department, a
 * commune, its lists summed over its bureaux, its élus and the CM / CC legend.
 */
@RunWith(RobolectricTestRunner::class)
class ResultatsScreenTest {
    init { Host.start() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val vm get() = rule.activity.viewModel

    /** Opens the Résultats tab, picks [dept] then [commune] in the two menus. */
    private fun pick(dept: String, commune: String) {
        rule.onNodeWithText("Résultats").performClick()
        rule.onNodeWithText("Département").performClick()
        rule.onNodeWithText(dept).performClick()
        rule.waitFor { vm.communes.value.isNotEmpty() && !vm.isLoadingCommunes.value }
        rule.onNodeWithText("Commune").performClick()
        rule.onNodeWithText(commune, substring = true).performClick()
    }

    @Test
    fun bourgEnBresseSumsItsThreeBureauxShowsItsElusAndTheLegend() {
        // Tour 1: Bourg-en-Bresse has 3 bureaux; its lists get 362+313+397, 187+184+211 and
        // 87+94+120 votes out of 636+591+728 = 1955 exprimés.
        pick("Ain", "Bourg-en-Bresse")
        rule.waitFor { vm.resultatsCommune.value != null && !vm.isLoadingElus.value && vm.elus.value.isNotEmpty() }

        rule.onNode(hasText("Bureaux de vote") and hasText("3")).assertExists()
        rule.onNode(hasText("Inscrits") and hasText("3\u00A0487")).assertExists()
        rule.onNode(hasText("Exprimés") and hasText("1\u00A0955")).assertExists()

        // One card per list: summed votes, share of exprimés, ÉLU on the winner only, seats
        rule.onNode(hasText("Bourg avenir, ensemble pour notre ville") and hasText("Tête de liste : Claire LEFEBVRE")
                and hasText("1\u00A0072 voix") and hasText("54,83\u00A0%") and hasText("ÉLU")
                and hasText("CM : 35 sièges") and hasText("CC : 16 sièges")).assertExists()
        rule.onNode(hasText("Unis pour Bourg-en-Bresse") and hasText("582 voix") and hasText("29,77\u00A0%")
                and hasText("LUD")).assertExists()
        rule.onNode(hasText("Bourg d'abord !") and hasText("301 voix") and hasText("15,40\u00A0%")).assertExists()
        rule.onAllNodesWithText("ÉLU").assertCountEquals(1)

        // The commune's élus (code 01053 in the élus file), with their nuance
        for (elu in listOf("LEFEBVRE Claire", "GARNIER Thomas", "ROUSSEL Amélie", "BONNET Yanis")) {
            rule.onNode(hasText(elu) and hasText("LDVG")).assertExists()
        }
        rule.onNode(hasText("MARTIN Philippe") and hasText("LUD")).assertExists()
        rule.onNodeWithText("Élus de la commune (5)").assertExists()

        // The legend opens from its icon and closes with its button
        rule.onNodeWithContentDescription("Légende CM / CC").performScrollTo().performClick()
        rule.onNodeWithText("CM — Conseil Municipal").assertExists()
        rule.onNodeWithText("CC — Conseil Communautaire").assertExists()
        rule.onNodeWithText("Fermer").performClick()
        rule.onNodeWithText("CM — Conseil Municipal").assertDoesNotExist()
    }

    @Test
    fun tourTwoMarksCommunesWithResultsAndReportsThoseWithout() {
        rule.onNodeWithText("Tour 2").performClick()
        rule.waitFor { vm.selectedTour.value == 2 }
        rule.onNodeWithText("Résultats").performClick()
        rule.onNodeWithText("Les communes marquées ✅ ont des résultats T2 disponibles.").assertExists()

        rule.onNodeWithText("Département").performClick()
        rule.onNodeWithText("Ain").performClick()
        rule.waitFor { vm.communes.value.size == 3 && vm.communesAvecResultats.value.isNotEmpty() && !vm.isLoadingCommunes.value }
        rule.onNodeWithText("Commune").performClick()
        // Bourg-en-Bresse and Oyonnax have tour-2 results, Belley only candidatures
        rule.onNode(hasText("Bourg-en-Bresse") and hasText(" ✅")).assertExists()
        rule.onNode(hasText("Oyonnax") and hasText(" ✅")).assertExists()
        rule.onNode(hasText("Belley") and hasText(" ✅")).assertDoesNotExist()
        rule.onNodeWithText("Belley").performClick()

        rule.waitFor { vm.resultatsError.value != null }
        rule.onNodeWithText("Les résultats du second tour ne sont pas encore disponibles pour cette commune.").assertExists()
        rule.onNodeWithText("Réessayer").performClick()
        rule.waitFor { !vm.isLoadingResultats.value && vm.resultatsError.value != null }
        rule.onNodeWithText("Les résultats du second tour ne sont pas encore disponibles pour cette commune.").assertExists()
    }
}
