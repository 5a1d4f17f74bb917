/*
 * Reads only the commune code column of the tour's results resource, page by page, and counts the
 * distinct non-blank codes in a set.
 */
package com.draroren.mamairie2026.util

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Nombre de communes (codes uniques) dans le fichier des résultats du tour demandé.
 */
suspend fun TabularApiService.getTotalCommunesCount(tour: Int): Result<Long> {
    return withContext(Dispatchers.IO) {
        try {
            val rid = ApiConfig.getResultatsResourceId(tour)
            val codes = mutableSetOf<String>()
            var page = 1
            // At 200 rows per page, the cap stops reading after 20,000 rows, and codes beyond that
            // are not counted.
            val maxPages = 100
            // The encoded name is used only in the query string, and rows are read back by the raw
            // column name.
            val cCodeCommune = enc("Code commune")
            while (page <= maxPages) {
                val url = "${ApiConfig.TABULAR_API_BASE}/resources/$rid/data/" +
                    "?columns=$cCodeCommune&page=$page&page_size=200"
                val json = fetchJson(url)
                val data = json.optJSONArray("data") ?: break
                if (data.length() == 0) break
                for (i in 0 until data.length()) {
                    // Trimming makes " 75001" and "75001" count as one code.
                    val code = data.getJSONObject(i).optString("Code commune", "").trim()
                    if (code.isNotEmpty()) codes.add(code)
                }
                val next = json.optJSONObject("links")?.optString("next", null)
                if (next.isNullOrEmpty() || next == "null") break
                page++
            }
            Result.success(codes.size.toLong())
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
