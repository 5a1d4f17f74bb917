/*
 * Walks the Explorer in tour 2 through the launched app against the data stub. It picks Ain,
 * checks the ✅ mark against the communes that have tour-2 results, opens one commune's
 * candidatures and comes back. Clicks return before the data arrives, so each step waits on the
 * view model's state.
 */
package com.draroren.mamairie2026.ui.screens

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.draroren.mamairie2026.MainActivity
import com.draroren.mamairie2026.host.Host
import com.draroren.mamairie2026.waitFor
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 3: departments, then communes (✅ in tour 2), then a commune's candidatures. */
@RunWith(RobolectricTestRunner::class)
class ExplorerScreenTest {
    init { Host.start() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun departmentThenCommunesThenCandidates() {
        val vm = rule.activity.viewModel
        rule.onNodeWithText("Tour 2").performClick()
        rule.onNodeWithText("Explorer les candidatures").performClick()
        rule.onNodeWithText("Ain").performClick()
        // The list alone is not enough: the check also needs the set of communes with results, or
        // the mark would be tested before that set has arrived.
        rule.waitFor { vm.communes.value.size == 3 && vm.communesAvecResultats.value.isNotEmpty() }
        // Tour-2 results exist for Bourg-en-Bresse and Oyonnax, not for Belley
        rule.onNodeWithText("Bourg-en-Bresse").assert(hasText("✅"))
        rule.onNodeWithText("Belley").assert(hasText("✅").not())

        rule.onNodeWithText("Bourg-en-Bresse").performClick()
        rule.waitFor { vm.candidatures.value.size == 7 }
        rule.onNodeWithText("LEFEBVRE Claire").assertExists()
        rule.onAllNodesWithText("Bourg avenir, ensemble pour notre ville").onFirst().assertExists()
        // The first three shown: the head of list (badge), then two candidates without it
        rule.onNodeWithText("GARNIER Thomas").assertExists()
        // Exactly one node among the seven candidatures carries the head-of-list badge.
        rule.onAllNodesWithText("Tête").assertCountEquals(1)

        // Back on the commune list, the mark is checked again without a new wait.
        rule.onNodeWithContentDescription("Retour").performClick()
        rule.onNodeWithText("Oyonnax").assert(hasText("✅"))
    }
}
