/*
 * Averages the abstention and turnout percentages over one department's result rows and sums their
 * blank and null ballots, paging through the results resource on the IO dispatcher. Any exception
 * becomes a failure.
 */
package com.draroren.mamairie2026.util

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun TabularApiService.getStatsByDepartementBody(
    tour: Int,
    dept: String
): Result<StatsGenerales> {
    return withContext(Dispatchers.IO) { try {
        val rid = ApiConfig.getResultatsResourceId(tour, dept)
        var sumAbst = 0.0
        var sumParticipation = 0.0
        var totBlancs = 0
        var totNuls = 0
        var cnt = 0

        // Paging stops after 100 pages of 200 rows, when the data array is absent or empty, or
        // when the next link is missing, empty or "null".
        val maxPages = 100

        for (page in 1..maxPages) {
            val url = "${ApiConfig.TABULAR_API_BASE}/resources/$rid/data/?" +
                    "${COL_LIB_DEPT}__exact=${enc(dept)}&page=$page&page_size=200"
            val json = fetchJson(url)
            val data = json.optJSONArray("data") ?: break
            if (data.length() == 0) break

            for (i in 0 until data.length()) {
                val r = data.getJSONObject(i)
                sumAbst += parsePct(r.optString("% Abstentions", ""))
                sumParticipation += parsePct(r.optString("% Votants", ""))
                totBlancs += r.optInt("Blancs", 0)
                totNuls += r.optInt("Nuls", 0)
                cnt++
            }

            val next = json.optJSONObject("links")?.optString("next", null)
            if (next.isNullOrEmpty() || next == "null") break
        }

        Result.success(
            StatsGenerales(
                abstentionMoyenne = if (cnt > 0) sumAbst / cnt else 0.0,
                participationMoyenne = if (cnt > 0) sumParticipation / cnt else 0.0,
                totalBlancs = totBlancs,
                totalNuls = totNuls
            )
        )
    } catch (e: Exception) {
        Result.failure(e)
    } }
}
