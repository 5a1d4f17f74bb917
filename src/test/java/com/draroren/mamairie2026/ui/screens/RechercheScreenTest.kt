/*
 * Types into the Recherche field of the launched app and checks what the view model and the screen
 * show for the stub's tour-1 candidatures. A six-letter fragment must list each match once, with
 * the list, commune and label shown for it. A single letter must list nothing. The h1000dp height
 * keeps the three results on screen, so they are found without scrolling.
 */
package com.draroren.mamairie2026.ui.screens

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.draroren.mamairie2026.MainActivity
import com.draroren.mamairie2026.host.Host
import com.draroren.mamairie2026.waitFor
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 6: the Recherche screen against the stub's tour-1 candidatures. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp") // les trois résultats tiennent à l'écran
class RechercheScreenTest {
    init { Host.start() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val vm get() = rule.activity.viewModel

    @Test
    fun fragmentListsNameAndFirstNameMatchesOnceAndOneCharacterListsNothing() {
        rule.onNodeWithContentDescription("Recherche", useUnmergedTree = true).performClick()
        val field = rule.onNodeWithText("Rechercher un candidat, une liste...")
        field.performTextInput("martin")
        // Results arrive after typing, so the test waits on the view model before reading the
        // screen.
        rule.waitFor { vm.searchResults.value.isNotEmpty() }

        // Nom MARTIN, prénom Martine, et MARTINEAU Martin (les deux colonnes) une seule fois
        for (name in listOf("MARTIN Philippe", "DELMAS Martine", "MARTINEAU Martin")) {
            // A candidate who matches both the nom and prénom columns, such as MARTINEAU Martin,
            // would appear twice if the two matches were not merged.
            rule.onAllNodesWithText(name).assertCountEquals(1)
        }
        rule.onNodeWithText("Unis pour Bourg-en-Bresse").assertExists()
        rule.onNodeWithText("Aix-en-Provence (Bouches-du-Rhône)").assertExists()
        rule.onNodeWithText("Divers gauche").assertExists()
        // Seul MARTIN Philippe est tête de liste
        rule.onAllNodesWithText("Tête").assertCountEquals(1)

        // The field is found again by the text typed into it. Once it is cleared, the placeholder
        // shows again and is used to retype.
        rule.onNodeWithText("martin").performTextClearance()
        rule.onNodeWithText("Rechercher un candidat, une liste...").performTextInput("m")
        // Checking the query first ensures the empty list belongs to "m", and not to a moment
        // before the query changed.
        rule.waitFor { vm.searchQuery.value == "m" && vm.searchResults.value.isEmpty() }
        rule.onNodeWithText("MARTIN Philippe").assertDoesNotExist()
        rule.onNodeWithText("DELMAS Martine").assertDoesNotExist()
    }
}
