/*
 * Fetches the candidacies matching both the department and the commune from each candidacy
 * resource of the round. The commune is matched against the COL_CIRCO column, and the pages are
 * appended in order.
 */
package com.draroren.mamairie2026.util

import com.draroren.mamairie2026.data.Candidature
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Récupère les candidatures d'UNE commune en filtrant directement côté API.
 */
suspend fun TabularApiService.getCandidaturesByCommune(
    tour: Int,
    departement: String,
    commune: String
): Result<List<Candidature>> = withContext(Dispatchers.IO) { try {
    // If any request or parse throws, the call returns Result.failure and no partial list.
    val rids = ApiConfig.getCandidaturesResourceIds(tour)
    val all  = mutableListOf<Candidature>()
    for (rid in rids) {
        var page = 1
        // Stops after 20 pages per resource, so at most 4,000 rows each at 200 rows per page.
        while (page <= 20) {
            val url = "${ApiConfig.TABULAR_API_BASE}/resources/$rid/data/?" +
                "${COL_DEPT}__exact=${enc(departement)}&" +
                "${COL_CIRCO}__exact=${enc(commune)}&" +
                "page=$page&page_size=200"
            val json = fetchJson(url)
            val rows = json.optJSONArray("data") ?: break
            if (rows.length() == 0) break
            for (i in 0 until rows.length()) all.add(parseCandidature(rows.getJSONObject(i)))
            val next = json.optJSONObject("links")?.optString("next", null)
            // A missing, empty or literal "null" next link marks the last page.
            if (next.isNullOrEmpty() || next == "null") break
            page++
        }
    }
    Result.success(all)
} catch (e: Exception) { Result.failure(e) } }
