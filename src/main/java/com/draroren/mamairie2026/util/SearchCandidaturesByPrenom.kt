/*
 * Collects up to maxPages pages of 200 rows from one resource whose first-name column contains the
 * already-encoded query, and parses each row as a Candidature.
 */
package com.draroren.mamairie2026.util

import com.draroren.mamairie2026.data.Candidature

internal suspend fun TabularApiService.searchCandidaturesByPrenom(
    maxPages: Int,
    rid: String,
    q: String,
): List<Candidature> {
    val batch = mutableListOf<Candidature>()
    for (page in 1..maxPages) {
        val url = "${ApiConfig.TABULAR_API_BASE}/resources/$rid/data/?" +
            "${COL_PRENOM}__contains=${q}&page=$page&page_size=200"
        // A failed fetch propagates, so the whole search fails instead of returning partial rows.
        val json = fetchJson(url)
        val data = json.optJSONArray("data")
        if (data == null || data.length() == 0) break
        for (i in 0 until data.length()) {
            batch.add(parseCandidature(data.getJSONObject(i)))
        }
        val next = json.optJSONObject("links")?.optString("next", null)
        // Paging stops once links.next is missing, empty or the text "null", even before maxPages
        // is reached.
        if (next.isNullOrEmpty() || next == "null") break
    }
    return batch
}
