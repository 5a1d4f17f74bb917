/*
 * Drives the Comparateur tab of the launched MainActivity under Robolectric against the data stub
 * that Host starts, and checks how the view model handles answers that arrive late. The screen
 * tests pick a department, wait for that side's commune list to fill, pick a commune, then launch
 * the comparison and wait until both result slots are set. The race tests call the view model
 * directly inside withHeldRequests, which holds back the answers whose URI matches until release
 * is called. A reply for a choice that has since been replaced therefore arrives after the newer
 * one, and it must not overwrite it.
 */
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

/** Job 7: the Comparateur screen against the stub's tour-1 and tour-2 results, and its commune lists. */
@RunWith(RobolectricTestRunner::class)
class ComparateurScreenTest {
    init { Host.start() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Read on each use rather than once at construction, because the rule has not launched the
     * activity yet when the test object is built.
     */
    private val vm get() = rule.activity.viewModel

    /**
     * Scrolls to the field and clicks it to open its menu, then scrolls to the item and clicks it.
     * It does not wait for anything, so callers wait for the commune list to load before picking a
     * commune.
     */
    private fun pick(field: String, item: String) {
        rule.onNodeWithText(field).performScrollTo().performClick()
        rule.onNodeWithText(item).performScrollTo().performClick()
    }

    private fun compare() {
        rule.onNodeWithText("Lancer la comparaison").performScrollTo().performClick()
        // The one-commune mode also goes through this helper, so that mode fills both result slots
        // too.
        rule.waitFor { vm.compareResult1.value != null && vm.compareResult2.value != null }
    }

    /**
     * Each text must match exactly one node, so two sides that showed the same figure would fail
     * the check.
     */
    private fun assertShown(vararg texts: String) = texts.forEach { rule.onNodeWithText(it).assertExists() }

    @Test
    fun twoCommunesOfTwoDepartmentsShowEachOnesFigures() {
        rule.onNodeWithContentDescription("Comparer", useUnmergedTree = true).performClick()
        pick("Département 1", "Ain")
        rule.waitFor { vm.comparateurCommunes1.value.isNotEmpty() }
        pick("Commune 1", "Oyonnax")
        pick("Département 2", "Cantal")
        rule.waitFor { vm.comparateurCommunes2.value.isNotEmpty() }
        pick("Commune 2", "Saint-Flour")
        // Participation is votants over inscrits: 1240 / 2424 gives 51.16 %, shown as 51,2 %, and
        // abstention is the rest, 48,8 %. A list's share divides by exprimés: 717 / 1189 gives
        // 60.30 %.
        compare()
        // Oyonnax T1 : 1240 votants / 2424 inscrits, 717 + 472 voix sur 1189 exprimés
        assertShown("Participation : 51,2 %", "Abstention : 48,8 %", "717 voix (60,3 %)", "472 voix (39,7 %)")
        // Saint-Flour T1 : 850 / 1362, 539 + 277 voix sur 816 exprimés
        assertShown("Participation : 62,4 %", "Abstention : 37,6 %", "539 voix (66,1 %)", "277 voix (33,9 %)")
    }

    @Test
    fun aDepartmentLeftWhileItsCommunesLoadWritesNothingMore() {
        // The Ain comes in two pages, the second held back until the Cantal is shown; the rest is the stub's
        val ain = { uri: String ->
            if ("Ain" !in uri) null
            else if ("page=1&" in uri) """{"data":[{"Circonscription":"Nantua"}],"links":{"next":"p2"}}"""
            else """{"data":[]}"""
        }
        // The page=2 request is held, so the Ain load stops after its first page, which names only
        // Nantua.
        withHeldRequests("page=2", ain) { release ->
            vm.loadComparateurCommunes(1, "Ain")
            // The first page is already written while the second is held back.
            rule.waitFor { vm.comparateurCommunes1.value == listOf("Nantua") }
            // The same slot 1 is reloaded, so this load replaces the Ain's.
            vm.loadComparateurCommunes(1, "Cantal")
            rule.waitFor { vm.comparateurCommunes1.value == listOf("Aurillac", "Saint-Flour") }
            // The Ain's last page comes back now, for a department no longer picked
            release()
            // If the late Ain load were written, the slot would hold the Ain's communes instead of
            // the Cantal's.
            assertEquals(listOf("Aurillac", "Saint-Flour"), vm.comparateurCommunes1.value)
        }
    }

    @Test
    fun oneCommuneShowsBothTours() {
        rule.onNodeWithContentDescription("Comparer", useUnmergedTree = true).performClick()
        // This switches the screen to one commune over both tours, which hides the second
        // department field.
        rule.onNodeWithText("Tour 1 / Tour 2").performClick()
        rule.onNodeWithText("Département 2").assertDoesNotExist()
        pick("Département 1", "Ain")
        rule.waitFor { vm.comparateurCommunes1.value.isNotEmpty() }
        pick("Commune 1", "Bourg-en-Bresse")
        // 2020 / 3487 gives 57.9 % in tour 1 and 1931 / 3487 gives 55.4 % in tour 2. The list's
        // shares are 1072 / 1955 = 54.8 % and 1027 / 1865 = 55.1 %.
        compare()
        // Bourg-en-Bresse T1 : 2020 / 3487, LEFEBVRE 1072 sur 1955 exprimés
        assertShown("Tour 1", "Participation : 57,9 %", "Abstention : 42,1 %", "1072 voix (54,8 %)")
        // T2 : 1931 / 3487, LEFEBVRE 1027 sur 1865 exprimés
        assertShown("Tour 2", "Participation : 55,4 %", "Abstention : 44,6 %", "1027 voix (55,1 %)")
    }

    @Test
    fun aComparisonReplacedWhileItLoadsLeavesTheNewOne() {
        // Oyonnax's answers are held back until the second comparison is shown; the rest is the stub's
        withHeldRequests("Oyonnax") { release ->
            vm.loadCompareResults("Ain", "Oyonnax", "Cantal", "Saint-Flour")
            // This second call starts while Oyonnax's answers are still held.
            vm.loadCompareResults("Ain", "Bourg-en-Bresse", "Cantal", "Aurillac")
            rule.waitFor { vm.compareResult1.value != null && vm.compareResult2.value != null }
            release()
            assertEquals("Bourg-en-Bresse", vm.compareResult1.value!!.libelleCommune)
            assertEquals("Aurillac", vm.compareResult2.value!!.libelleCommune)
            // The held Oyonnax answer must neither replace the first result nor be reported as an
            // error.
            assertEquals(null, vm.compareError.value)
        }
    }
}
