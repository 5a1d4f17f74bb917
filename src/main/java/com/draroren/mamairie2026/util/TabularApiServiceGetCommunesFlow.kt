package com.draroren.mamairie2026.util

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * Récupère les communes page par page et émet les nouvelles dans le Flow dès
 * qu'elles arrivent de l'API — permet de mettre à jour l'UI immédiatement.
 * Après 3 erreurs consécutives sur une ressource, on passe à la suivante.
 */
fun TabularApiService.getCommunesFlow(tour: Int, departement: String): Flow<List<String>> = flow {
    val rids = ApiConfig.getCandidaturesResourceIds(tour)
    val seen = mutableSetOf<String>()
    for (rid in rids) {
        var page            = 1
        var consecErrors    = 0
        val maxConsecErr    = 3
        while (true) {
            val url = "${ApiConfig.TABULAR_API_BASE}/resources/$rid/data/?" +
                "columns=${COL_CIRCO}&" +
                "${COL_DEPT}__exact=${enc(departement)}&" +
                "page=$page&page_size=200"
            val json = try {
                // Reset on every success, so only consecutive failures count toward the limit.
                fetchJson(url).also { consecErrors = 0 }
            } catch (e: Exception) {
                // A failed page is skipped and the next one is tried. After three failures in a
                // row this resource is abandoned without failing the flow.
                if (++consecErrors >= maxConsecErr) break
                page++
                continue
            }
            val rows = json.optJSONArray("data")
            if (rows == null || rows.length() == 0) break

            val newOnes = mutableListOf<String>()
            for (i in 0 until rows.length()) {
                val c = rows.getJSONObject(i).optString("Circonscription", "").trim()
                // seen spans all resources, so each name is emitted once in the whole flow. add
                // returns false for repeats.
                if (c.isNotEmpty() && seen.add(c)) newOnes.add(c)
            }
            // Each batch is sorted on its own, so the full sequence of names is not sorted.
            if (newOnes.isNotEmpty()) emit(newOnes.sorted())

            val next = json.optJSONObject("links")?.optString("next", null)
            if (next.isNullOrEmpty() || next == "null") break
            page++
        }
    }
}.flowOn(Dispatchers.IO)
