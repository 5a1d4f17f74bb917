package com.draroren.mamairie2026.util

import com.draroren.mamairie2026.host.Host
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 9: the tour-2 dataset check against the stub's dataset (pdf, CSV notice, Polynésie). */
@RunWith(RobolectricTestRunner::class)
class DatasetCheckerTest {
    init { Host.start() }

    @Test
    fun reportsAndRegistersOnlyTheNewCandidatureCsv() = runBlocking<Unit> {
        val result = DatasetChecker.checkForUpdates()
        val polynesie = DatasetChecker.DiscoveredResource(
            "5f3c9e1a-7b2d-4c8e-9a61-2d4b8f0c7e13",
            "Listes candidates au second tour - Polynésie française", 6
        )
        // The pdf and the notice (no "Département" column) are skipped
        assertEquals(listOf(polynesie), result.newResources)
        assertFalse(result.isDataComplete)
        assertTrue(polynesie.id in ApiConfig.getCandidaturesResourceIds(2))
    }
}
