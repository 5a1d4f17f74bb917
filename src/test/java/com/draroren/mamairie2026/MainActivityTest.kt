package com.draroren.mamairie2026

import android.app.Activity
import android.content.ComponentCallbacks2
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.draroren.mamairie2026.data.AppDatabase
import com.draroren.mamairie2026.host.Host
import com.draroren.mamairie2026.util.AdManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * Jobs 1, 2, 8, 10 and 11 through the launched activity, against the stub's data, and the loads of a
 * department or commune that a newer choice or a network loss cuts off.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    init { Host.start() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val vm get() = rule.activity.viewModel

    @Test
    fun homeShowsEachTourTotalsAndAnAdOnTourChange() {
        // Tour 1: 51 candidature rows, 7 distinct "Code commune" in the results
        rule.waitFor { vm.isLiveStatsLoaded.value }
        rule.onNodeWithText("Candidatures : 51").assertExists()
        rule.onNodeWithText("Communes : 7").assertExists()
        // The dataset check registers the new tour-2 resource (6 rows), then its notice closes
        rule.waitFor { vm.datasetUpdateInfo.value != null }
        rule.onNodeWithText("📦 1 nouveau(x) fichier(s) T2 intégré(s) (6 lignes).").assertExists()
        // The check runs at start and on the first network report: both answers land before closing
        Thread.sleep(1000)
        rule.waitForIdle()
        rule.onNodeWithContentDescription("Fermer").performClick()
        rule.onNodeWithText("📦", substring = true).assertDoesNotExist()

        rule.onNodeWithText("Tour 2").performClick()
        rule.waitFor { vm.selectedTour.value == 2 && vm.isLiveStatsLoaded.value }
        // 19 + 7 + 6 rows in the three tour-2 resources, 4 communes with tour-2 results
        rule.onNodeWithText("Candidatures : 32").assertExists()
        rule.onNodeWithText("Communes : 4").assertExists()
        assertTrue(ShadowLog.getLogsForTag("Ads").any { it.msg.startsWith("Interstitial shown") })
    }

    @Test
    fun offlineLoadFailsThenReplaysWhenTheNetworkComesBack() {
        rule.waitFor { vm.isLiveStatsLoaded.value }
        Host.setOnline(false)
        rule.waitFor { !vm.isOnline.value }
        rule.onNodeWithText("Hors ligne", substring = true).assertExists()
        vm.selectDepartement("Cantal")
        rule.waitFor { vm.statsError.value != null }
        assertEquals("Connexion perdue. Reprise automatique dès que possible…", vm.statsError.value)

        Host.setOnline(true)
        rule.waitFor { vm.statsDepartement.value != null }
        assertEquals(null, vm.statsError.value)
        assertEquals(44, vm.statsDepartement.value!!.totalBlancs)
    }

    @Test
    fun statsCutOffByANetworkLossResumeWhenItComesBack() {
        rule.waitFor { vm.isLiveStatsLoaded.value }
        // The Cantal's answers are held back, so its stats are still loading when the network goes
        withHeldRequests("Cantal") {
            vm.selectDepartement("Cantal")
            Host.setOnline(false)
            rule.waitFor { !vm.isOnline.value }
            assertEquals("Connexion perdue. Reprise automatique dès que possible…", vm.statsError.value)
            Host.setOnline(true)
            rule.waitFor { vm.statsDepartement.value != null }
            assertEquals(44, vm.statsDepartement.value!!.totalBlancs)
        }
    }

    @Test
    fun anotherDepartmentPickedWhileCommunesLoadShowsNoError() {
        rule.waitFor { vm.isLiveStatsLoaded.value }
        // The Cantal's answers are held back; the rest comes from the stub
        withHeldRequests("Cantal") { release ->
            vm.selectDepartement("Cantal")
            // Its requests run off the main thread, so the Cantal is still loading here
            assertTrue(vm.isLoadingCommunes.value && vm.isLoadingStats.value)
            vm.selectDepartement("Ain")
            rule.waitFor { vm.communesAvecResultats.value.isNotEmpty() }
            // The Cantal's answers come back now, for a department no longer shown
            release()
            assertEquals(listOf("Belley", "Bourg-en-Bresse", "Oyonnax"), vm.communes.value)
            assertEquals(null, vm.communesError.value)
        }
    }

    @Test
    fun lateAnswersForTheCommuneLeftBehindAreDropped() {
        rule.waitFor { vm.isLiveStatsLoaded.value }
        vm.selectDepartement("Ain")
        rule.waitFor { !vm.isLoadingCommunes.value }
        // Oyonnax's answers come from the stub only once Bourg-en-Bresse's are shown
        withHeldRequests("Oyonnax") { release ->
            vm.selectCommune("Oyonnax")
            vm.selectCommune("Bourg-en-Bresse")
            rule.waitFor { !vm.isLoadingResultats.value && vm.candidatures.value.isNotEmpty() && vm.elus.value.isNotEmpty() }
            release()
            assertEquals("Bourg-en-Bresse", vm.resultatsCommune.value!!.libelleCommune)
            assertEquals(setOf("Bourg-en-Bresse"), vm.candidatures.value.map { it.circonscription }.toSet())
            assertEquals(setOf("01053"), vm.elus.value.map { it.codeCommune }.toSet())
        }
    }

    @Test
    fun anAdThatCannotShowStillHandsBackAndPreloadsTheNext() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        val ads = AdManager(activity.get())
        ads.load()
        activity.destroy()
        var handedBack = false
        assertTrue(ads.show { handedBack = true })
        assertTrue(handedBack)
        // The next ad was requested at once, so it is ready
        assertTrue(ads.show())
    }

    @Test
    fun communesOfEveryPageAccumulate() {
        rule.waitFor { vm.isLiveStatsLoaded.value }
        // A department whose communes come in two pages of the candidature resource
        val server = serve { uri ->
            200 to when {
                "Circonscription" !in uri -> """{"data":[]}"""
                "page=1&" in uri -> """{"data":[{"Circonscription":"Nantua"},{"Circonscription":"Ambérieu"}],"links":{"next":"p2"}}"""
                else -> """{"data":[{"Circonscription":"Gex"}],"links":{"next":null}}"""
            }
        }
        try {
            System.setProperty("mamairie.tabular.api", "http://127.0.0.1:${server.address.port}/api")
            vm.selectDepartement("Ain")
            rule.waitFor { vm.communes.value.size == 3 }
            assertEquals(listOf("Ambérieu", "Gex", "Nantua"), vm.communes.value)
        } finally {
            System.setProperty("mamairie.tabular.api", System.getProperty("mamairie.stub.base"))
            server.stop(0)
        }
    }

    @Test
    fun trimMemoryEmptiesTheApiCache() {
        rule.waitFor { vm.isLiveStatsLoaded.value }
        val dao = AppDatabase.getInstance(rule.activity).cacheDao()
        val count = { runBlocking(Dispatchers.IO) { dao.count() } }
        assertTrue(count() > 0)
        rule.activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        rule.waitFor { count() == 0 }
    }
}
