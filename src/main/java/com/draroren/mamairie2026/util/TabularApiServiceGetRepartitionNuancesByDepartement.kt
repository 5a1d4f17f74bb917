/*
 * Adds up the votes of each political nuance over every row of one department, reading the results
 * resource page by page on the IO dispatcher. Each row adds its expressed votes to the department
 * total and counts as one commune. Each nuance keeps one vote total per commune, so the size of
 * its list is the number of communes where it appears. These lists become totals and shares of the
 * expressed votes, sorted from most votes to fewest.
 */
package com.draroren.mamairie2026.util

import com.draroren.mamairie2026.data.RepartitionNuance
import com.draroren.mamairie2026.data.RepartitionNuancesDepartement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun TabularApiService.getRepartitionNuancesByDepartementBody(
    tour: Int,
    dept: String
): Result<RepartitionNuancesDepartement> {
    return withContext(Dispatchers.IO) { try {
        val rid = ApiConfig.getResultatsResourceId(tour, dept)
        val nuanceVoix = mutableMapOf<String, MutableList<Long>>()
        var totalExprimes = 0L
        var totalCommunes = 0

        val maxPages = 200
        // Rows hold numbered list columns, which are read up to 5 on tour 2 and up to 13
        // otherwise.
        val maxListes = if (tour == 2) 5 else 13

        for (page in 1..maxPages) {
            val url = "${ApiConfig.TABULAR_API_BASE}/resources/$rid/data/?" +
                    "${COL_LIB_DEPT}__exact=${enc(dept)}&page=$page&page_size=200"
            val json = fetchJson(url)
            val data = json.optJSONArray("data") ?: break
            if (data.length() == 0) break

            for (i in 0 until data.length()) {
                val r = data.getJSONObject(i)
                totalExprimes += r.optInt("Exprimés", 0).toLong()
                totalCommunes++
                // A commune's lists of the same nuance add up to one entry, so it is counted once.
                val nuancesDeLaCommune = mutableSetOf<String>()

                for (idx in 1..maxListes) {
                    val nuance = r.optString("Nuance liste $idx", "").trim()
                    val voix = r.optInt("Voix $idx", 0)
                    if (nuance.isNotEmpty() && voix > 0) {
                        val voixList = nuanceVoix.getOrPut(nuance) { mutableListOf() }
                        // The else branch relies on this commune's entry being last in the list,
                        // which holds because it was added earlier in this same row. For example,
                        // lists of 100 and 50 votes give one entry of 150.
                        if (nuancesDeLaCommune.add(nuance)) voixList.add(voix.toLong())
                        else voixList[voixList.lastIndex] += voix.toLong()
                    }
                }
            }

            val next = json.optJSONObject("links")?.optString("next", null)
            if (next.isNullOrEmpty() || next == "null") break
        }

        val nuances = nuanceVoix.map { (nuance, voixList) ->
            RepartitionNuance(
                nuance = nuance,
                totalVoix = voixList.sum(),
                pctVoixExprimes = if (totalExprimes > 0) {
                    (voixList.sum().toDouble() / totalExprimes) * 100.0
                } else 0.0,
                nbCommunes = voixList.size
            )
        }.sortedByDescending { it.totalVoix }

        Result.success(
            RepartitionNuancesDepartement(
                totalVoixExprimes = totalExprimes,
                totalCommunes = totalCommunes,
                nuances = nuances
            )
        )
    } catch (e: Exception) {
        Result.failure(e)
    } }
}
