/*
 * Sums the row totals reported by every candidatures resource of the tour, requesting one-row
 * pages so that only the meta block is needed.
 */
package com.draroren.mamairie2026.util

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun TabularApiService.getTotalCandidaturesCount(tour: Int): Result<Long> {
    return withContext(Dispatchers.IO) {
        try {
            val rids = ApiConfig.getCandidaturesResourceIds(tour)
            var total = 0L
            for (rid in rids) {
                val url = "${ApiConfig.TABULAR_API_BASE}/resources/$rid/data/?page_size=1"
                val json = fetchJson(url)
                val meta = json.optJSONObject("meta")
                // A missing meta block or total adds zero for that resource.
                total += meta?.optLong("total", 0L) ?: 0L
            }
            Result.success(total)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
