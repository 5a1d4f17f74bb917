/*
 * Searches each candidatures resource of the tour for rows whose last or first name contains the
 * query, running both column searches for a resource concurrently and keeping only the first row
 * seen for each name, first name, department and constituency.
 */
package com.draroren.mamairie2026.util

import com.draroren.mamairie2026.data.Candidature
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

suspend fun TabularApiService.searchCandidatures(tour: Int, query: String): Result<List<Candidature>> = withContext(Dispatchers.IO) {
    try {
        val rids = ApiConfig.getCandidaturesResourceIds(tour)
        val allKeys = mutableSetOf<String>()
        val results = mutableListOf<Candidature>()
        val q = enc(query)
        val maxPages = 5

        // If either search throws, this scope cancels the other one and the error reaches the
        // catch.
        coroutineScope {
            for (rid in rids) {
                val byNom = async { searchCandidaturesByNom(maxPages, rid, q) }
                val byPrenom = async { searchCandidaturesByPrenom(maxPages, rid, q) }
                // By-name rows come first, so when both searches return the same candidate, its
                // by-name row is the one kept.
                val combined = byNom.await() + byPrenom.await()
                // Déduplication par nom, prénom, département et circonscription
                for (c in combined) {
                    val key = "${c.nom}-${c.prenom}-${c.departement}-${c.circonscription}"
                    if (allKeys.add(key)) results.add(c)
                }
            }
        }
        Result.success(results)
    } catch (e: Exception) {
        Result.failure(e)
    }
}
