package com.draroren.mamairie2026.util

import com.draroren.mamairie2026.data.ResultatBV

/**
 * Reads every page of polling-office rows for the first name that returns any rows.
 */
suspend fun TabularApiService.getResultatsByCommuneBody(
    tour: Int,
    dept: String,
    commune: String
): Result<List<ResultatBV>> {
    return try {
        val rid = ApiConfig.getResultatsBVResourceId(tour, dept)
        val results = mutableListOf<ResultatBV>()

        val maxCandidats = if (tour == 2) 5 else 13
        // Reads at most 50 pages of 200 rows, which is 10,000 rows per name.
        val maxPages = 50

        // Essai 1 : nom complet
        // Essai 2 (second tour) : premier mot uniquement
        val nomsCommune = mutableListOf(commune)
        // Only tour 2 adds the first-word fallback. Tour 1 searches the full name once.
        if (tour == 2) {
            val premierMot = commune.split(" ").firstOrNull()
            if (premierMot != null && premierMot.length >= 3 && premierMot != commune) {
                nomsCommune.add(premierMot)
            }
        }

        for (nom in nomsCommune) {
            // Once a name has produced rows, later names are not tried.
            if (results.isNotEmpty()) break

            for (page in 1..maxPages) {
                val url = "${ApiConfig.TABULAR_API_BASE}/resources/$rid/data/?" +
                        "${COL_LIB_DEPT}__exact=${enc(dept)}&" +
                        "${COL_LIB_COMM}__exact=${enc(nom)}&page=$page&page_size=200"

                val json = try {
                    fetchJson(url)
                } catch (e: Exception) {
                    // On tour 1, a failed later page ends paging for this name and keeps the rows
                    // already read, while a failed first page is returned as the failure. On tour 2,
                    // the error propagates and becomes the "not yet available" failure.
                    if (tour == 2 || results.isEmpty()) throw e
                    break
                }

                val data = json.optJSONArray("data") ?: break
                if (data.length() == 0) break

                for (i in 0 until data.length()) {
                    results.add(parseResultatBV(data.getJSONObject(i), maxCandidats))
                }

                val next = json.optJSONObject("links")?.optString("next", null)
                if (next.isNullOrEmpty() || next == "null") break
            }
        }

        // On tour 2, no rows is a failure, while tour 1 returns an empty list.
        if (results.isEmpty() && tour == 2) {
            return Result.failure(
                Exception("Les résultats du second tour ne sont pas encore disponibles pour cette commune.")
            )
        }

        Result.success(results)
    } catch (e: Exception) {
        if (tour == 2) {
            Result.failure(
                Exception("Les résultats du second tour ne sont pas encore disponibles pour cette commune.")
            )
        } else {
            Result.failure(e)
        }
    }
}
