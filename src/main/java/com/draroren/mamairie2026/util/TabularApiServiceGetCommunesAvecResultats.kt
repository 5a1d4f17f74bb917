/*
 * Collects the distinct, trimmed commune names from the round's results resource for one
 * department. It requests only the commune-name column and follows pagination, and an exception
 * anywhere returns Result.failure.
 */
package com.draroren.mamairie2026.util

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Récupère la liste des communes ayant des résultats de vote publiés,
 * à partir de la ressource des résultats (100 pages au plus).
 */
suspend fun TabularApiService.getCommunesAvecResultats(
    tour: Int,
    departement: String
): Result<Set<String>> {
    return withContext(Dispatchers.IO) { try {
        // The results resource id depends on both the round and the department.
        val rid       = ApiConfig.getResultatsResourceId(tour, departement)
        // Because this is a set, names repeated across rows or pages are kept only once.
        val communes  = mutableSetOf<String>()
        var page = 1
        // Capped at 100 pages of 200 rows, so up to 20,000 rows are scanned.
        while (page <= 100) {
            val url = "${ApiConfig.TABULAR_API_BASE}/resources/$rid/data/?" +
                "${COL_LIB_DEPT}__exact=${enc(departement)}&" +
                "columns=$COL_LIB_COMM&page=$page&page_size=200"
            val json = fetchJson(url)
            val rows = json.optJSONArray("data") ?: break
            if (rows.length() == 0) break
            for (i in 0 until rows.length()) {
                // Missing names become empty after the trim and are skipped.
                val c = rows.getJSONObject(i).optString("Libell\u00e9 commune", "").trim()
                if (c.isNotEmpty()) communes.add(c)
            }
            val next = json.optJSONObject("links")?.optString("next", null)
            if (next.isNullOrEmpty() || next == "null") break
            page++
        }
        Result.success(communes)
    } catch (e: Exception) {
        Result.failure(e)
    } }
}
