/*
 * Looks up the elected officials of one commune in two steps on the IO dispatcher. First, a
 * one-row query on the results resource turns the department and commune labels into their codes.
 * Then queryElus reads the officials resource with those codes. When the full name matches
 * nothing, the first word of the name is tried once. Exceptions become a failure on tour 1 but an
 * empty success on tour 2.
 */
package com.draroren.mamairie2026.util

import com.draroren.mamairie2026.data.Elu
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun TabularApiService.getElusByCommuneBody(
    tour: Int,
    dept: String,
    commune: String
): Result<List<Elu>> {
    return withContext(Dispatchers.IO) { try {
        val rid = ApiConfig.getResultatsResourceId(tour, dept)
        val elusRid = ApiConfig.getElusResourceId(tour, dept)

        // 1. Trouver les codes de la commune
        val codeUrl = "${ApiConfig.TABULAR_API_BASE}/resources/$rid/data/?" +
                "${COL_LIB_DEPT}__exact=${enc(dept)}&" +
                "${COL_LIB_COMM}__exact=${enc(commune)}&" +
                "columns=${enc("Code département")}%2C${enc("Code commune")}&page_size=1"

        val codeJson = fetchJson(codeUrl)
        val codeData = codeJson.optJSONArray("data")

        if (codeData == null || codeData.length() == 0) {
            // Fallback : premier mot uniquement
            val premierMot = commune.split(" ").firstOrNull()
            // For example, "Saint Denis" is retried as "Saint". A one-word name, or a first word
            // shorter than three letters, ends the lookup with an empty list.
            if (premierMot != null && premierMot.length >= 3 && premierMot != commune) {
                val fallbackUrl = "${ApiConfig.TABULAR_API_BASE}/resources/$rid/data/?" +
                        "${COL_LIB_DEPT}__exact=${enc(dept)}&" +
                        "${COL_LIB_COMM}__exact=${enc(premierMot)}&" +
                        "columns=${enc("Code département")}%2C${enc("Code commune")}&page_size=1"
                val fbJson = fetchJson(fallbackUrl)
                val fbData = fbJson.optJSONArray("data")
                if (fbData == null || fbData.length() == 0) return@withContext Result.success(emptyList())
                val row = fbData.getJSONObject(0)
                return@withContext queryElus(
                    elusRid,
                    row.optString("Code département", ""),
                    row.optString("Code commune", "")
                )
            }
            return@withContext Result.success(emptyList())
        }

        val row = codeData.getJSONObject(0)
        val codeDept = row.optString("Code département", "")
        val codeCommune = row.optString("Code commune", "")
        queryElus(elusRid, codeDept, codeCommune)

    } catch (e: Exception) {
        if (tour == 2) Result.success(emptyList()) else Result.failure(e)
    } }
}
