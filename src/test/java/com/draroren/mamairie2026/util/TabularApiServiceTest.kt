/*
 * Checks TabularApiService against the stub that Host starts. Where a rule needs answers the stub
 * lacks, it uses a local server from serve, which maps each request URI to a status and a body.
 * Tests that use such a server point the mamairie.tabular.api property at it, then restore the
 * stub's base and stop the server in finally. That keeps later tests in the same JVM on the stub.
 * Expected figures come from the stub's CSVs.
 */
package com.draroren.mamairie2026.util

import com.draroren.mamairie2026.host.Host
import com.draroren.mamairie2026.serve
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The API rules the jobs rest on, against the stub's data (expected figures from its CSVs). */
@RunWith(RobolectricTestRunner::class)
class TabularApiServiceTest {
    init { Host.start() }

    private val api = TabularApiService()

    @Test
    fun fetchJsonMessagesAndOne429Retry() {
        val stub = System.getProperty("mamairie.stub.base")
        // The exception message carries the status, so the failure reads as a French message
        // rather than a raw HTTP error.
        assertEquals("Ressource introuvable (404)",
            runCatching { api.fetchJson("$stub/resources/inconnue/data/") }.exceptionOrNull()?.message)
        val calls = AtomicInteger()
        val server = serve { uri ->
            if (uri == "/503") 503 to "{}"
            else if (calls.incrementAndGet() == 1) 429 to "{}" else 200 to """{"ok":true}"""
        }
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            assertEquals("Erreur serveur data.gouv.fr (503)",
                runCatching { api.fetchJson("$base/503") }.exceptionOrNull()?.message)
            assertTrue(api.fetchJson("$base/429").getBoolean("ok"))
            assertEquals(2, calls.get())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun pagingStopsWhenLinksNextIsEmpty() = runBlocking<Unit> {
        val pages = mutableListOf<String>()
        val server = serve { uri ->
            val page = Regex("[?&]page=(\\d+)").find(uri)!!.groupValues[1]
            pages += page
            // Page 1 carries a next link and page 2 carries null. Two pages of two rows each give
            // the count of 4, and the recorded pages show that no third request was made.
            val next = if (page == "1") "\"http://127.0.0.1/next\"" else "null"
            200 to """{"data":[{"Code commune":"A$page"},{"Code commune":"B$page"}],"links":{"next":$next}}"""
        }
        try {
            System.setProperty("mamairie.tabular.api", "http://127.0.0.1:${server.address.port}/api")
            assertEquals(4L, api.getTotalCommunesCount(1).getOrThrow())
            assertEquals(listOf("1", "2"), pages)
        } finally {
            System.setProperty("mamairie.tabular.api", System.getProperty("mamairie.stub.base"))
            server.stop(0)
        }
    }

    @Test
    fun searchMergesNameAndFirstNameMatchesOnce() = runBlocking<Unit> {
        val found = api.searchCandidatures(1, "martin").getOrThrow().map { "${it.nom} ${it.prenom}" }
        // MARTINEAU Martin matches both columns
        assertEquals(listOf("DELMAS Martine", "MARTIN Philippe", "MARTINEAU Martin"), found.sorted())
        // A failed page of either column fails the search rather than returning fewer matches
        for (failing in listOf("Nom+sur", "Pr%C3%A9nom+sur")) {
            // The server fails only the URIs that contain one column's filter, with Pr%C3%A9nom
            // being Prénom percent-encoded. Each pass breaks one of the two searches.
            val server = serve { uri -> if (failing in uri) 500 to "{}" else 200 to """{"data":[]}""" }
            try {
                System.setProperty("mamairie.tabular.api", "http://127.0.0.1:${server.address.port}/api")
                assertEquals("Erreur serveur data.gouv.fr (500)",
                    api.searchCandidatures(1, "martin").exceptionOrNull()?.message)
            } finally {
                System.setProperty("mamairie.tabular.api", System.getProperty("mamairie.stub.base"))
                server.stop(0)
            }
        }
    }

    @Test
    fun aCommuneWithTwoListsOfOneNuanceCountsOnce() = runBlocking<Unit> {
        val server = serve {
            // A single row in which both lists carry LDVG: 60 + 40 gives 100 voix, and the commune
            // counts once, not twice.
            200 to """{"data":[{"Exprimés":100,"Nuance liste 1":"LDVG","Voix 1":60,"Nuance liste 2":"LDVG","Voix 2":40}]}"""
        }
        try {
            System.setProperty("mamairie.tabular.api", "http://127.0.0.1:${server.address.port}/api")
            val ldvg = api.getRepartitionNuancesByDepartementBody(1, "Ain").getOrThrow().nuances.single()
            assertEquals(100L, ldvg.totalVoix)
            assertEquals(1, ldvg.nbCommunes)
        } finally {
            System.setProperty("mamairie.tabular.api", System.getProperty("mamairie.stub.base"))
            server.stop(0)
        }
    }

    @Test
    fun aggregatesBureauxWithTour2FirstWordFallback() = runBlocking<Unit> {
        // Oyonnax T1, 2 bureaux: list 2 wins with 392 + 325 of 656 + 533 exprimés
        val oyo = api.getResultatsAgregesByCommune("Ain", "Oyonnax", 1).getOrThrow()
        assertEquals(2, oyo.nbBV)
        assertEquals(1240, oyo.votants)
        assertEquals(1189, oyo.exprimes)
        // The winner is expected first: the destructuring relies on that order.
        val (won, lost) = oyo.listes
        assertEquals("Oyonnax écologie et solidarité", won.libelleListe)
        assertEquals(717, won.totalVoix)
        // 717 / 1189 = 0.603028, expressed as a percentage.
        assertEquals(60.3028, won.pctVoixExprimes, 0.001)
        assertTrue(won.elu)
        assertEquals(472, lost.totalVoix)
        assertFalse(lost.elu)

        // Asking tour 2 for a sector name comes back as the commune Marseille, with its 1057
        // exprimés.
        val mrs = api.getResultatsAgregesByCommune("Bouches-du-Rhône", "Marseille 1er secteur", 2).getOrThrow()
        assertEquals("Marseille", mrs.libelleCommune)
        assertEquals(1057, mrs.exprimes)

        // Belley has only candidatures in tour 2. The failure carries the message the Résultats
        // screen shows to the user.
        assertEquals("Les résultats du second tour ne sont pas encore disponibles pour cette commune.",
            api.getResultatsAgregesByCommune("Ain", "Belley", 2).exceptionOrNull()?.message)
    }

    @Test
    fun elusFollowTheCommuneCodes() = runBlocking<Unit> {
        val elus = api.getElusByCommuneBody(1, "Bouches-du-Rhône", "Aix-en-Provence").getOrThrow()
        // Sorting makes the check independent of the order in which the rows come back.
        assertEquals(listOf("ARNAUD", "DELMAS", "MERCIER", "VIDAL"), elus.map { it.nom }.sorted())
    }
}
