/*
 * Gathers the candidacies of one department from every candidacy resource of the round into a
 * single list, reading each resource page by page.
 */
package com.draroren.mamairie2026.util

import com.draroren.mamairie2026.data.Candidature
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Échantillon global des candidatures d'un département pour le panneau Analyse.
 *   • filtre exact sur le département
 *   • plafonne maxPages à 10 (2 000 lignes au plus par ressource)
 */
suspend fun TabularApiService.getAnalyseSample(tour: Int, departement: String): Result<List<Candidature>> =
    withContext(Dispatchers.IO) { try {
        // Any exception while fetching or parsing makes the whole call return a failure, and rows
        // already read are discarded.
        val rids          = ApiConfig.getCandidaturesResourceIds(tour)
        val all           = mutableListOf<Candidature>()
        val maxPagesSafety = 10
        for (rid in rids) {
            var page = 1
            while (page <= maxPagesSafety) {
                val url = "${ApiConfig.TABULAR_API_BASE}/resources/$rid/data/?" +
                        "${COL_DEPT}__exact=${enc(departement)}" +
                        "&page=$page&page_size=200"
                val json = fetchJson(url)
                // A missing data array or an empty page ends the current resource, and reading
                // moves on to the next one.
                val rows = json.optJSONArray("data") ?: break
                if (rows.length() == 0) break

                for (i in 0 until rows.length()) all.add(parseCandidature(rows.getJSONObject(i)))

                // The next link is only tested, never followed; the URL is rebuilt from the page
                // counter, and a missing, empty or literal "null" link ends the resource.
                json.optJSONObject("links")?.optString("next", null)
                    ?.takeIf { it.isNotEmpty() && it != "null" } ?: break
                page++
            }
        }
        Result.success(all)
    } catch (e: Exception) { Result.failure(e) } }
