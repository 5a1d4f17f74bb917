/*
 * Checks the data.gouv.fr dataset for second-round candidate list resources, probes each unseen
 * CSV resource through the tabular API, and reports the usable ones. checkForUpdates fetches the
 * metadata once, calls testResource for each candidate, then passes the accepted ids to ApiConfig.
 * Both helpers share one OkHttpClient, and each response is closed in a finally block so the
 * connection is released even when parsing throws.
 */
package com.draroren.mamairie2026.util

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

object DatasetChecker {

    // The JVM system property mamairie.datagouv.api points this at another server (tests, start command).
    private val T2_DATASET_URL get() = (System.getProperty("mamairie.datagouv.api") ?: "https://www.data.gouv.fr/api") +
        "/1/datasets/elections-municipales-2026-listes-candidates-au-second-tour/"
    /**
     * Built once and reused for every request, so a connect fails after 10 seconds and a stalled
     * read after 15.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .addInterceptor(UserAgentInterceptor())
        .build()

    data class CheckResult(
        val newResources: List<DiscoveredResource>,
        val isDataComplete: Boolean
    )

    data class DiscoveredResource(
        val id: String,
        val title: String,
        val totalRows: Long
    )

    /**
     * Vérifie si de nouvelles ressources T2 ont été publiées sur data.gouv.fr.
     * Retourne la liste des NOUVELLES ressources découvertes + un flag isDataComplete.
     */
    suspend fun checkForUpdates(): CheckResult = withContext(Dispatchers.IO) {
        // Any exception, such as an HTTP error or malformed JSON from fetchDatasetMetadata, ends
        // in the catch and returns an empty, incomplete result, so a failure looks the same to
        // callers as nothing new.
        try {
            val dataset = fetchDatasetMetadata()
            val resources = dataset.optJSONArray("resources") ?: return@withContext CheckResult(emptyList(), false)
            val knownIds = ApiConfig.KNOWN_T2_RESOURCE_IDS.toSet()

            val newResources = mutableListOf<DiscoveredResource>()
            var hasNationalResource = false

            // Ids reach ApiConfig only after this loop ends, so if getJSONObject throws partway,
            // none of the resources accepted so far are registered.
            for (i in 0 until resources.length()) {
                val res = resources.getJSONObject(i)
                val id = res.optString("id", "")
                val format = res.optString("format", "")
                val title = res.optString("title", "")
                val deleted = res.optString("deleted", null)

                // Ignorer si déjà connu, pas CSV, ou supprimé
                if (id.isEmpty() || id in knownIds || format != "csv" || deleted != null) continue

                // Tester la ressource
                val totalRows = testResource(id)
                // testResource returns 0 on any HTTP error, non-matching content or exception, so
                // one bad resource is skipped without stopping the loop.
                if (totalRows <= 0) continue

                newResources.add(DiscoveredResource(id, title, totalRows))

                // Vérifier si c'est le fichier national (France entière ou beaucoup de données)
                if (title.contains("France entière", ignoreCase = true) || totalRows >= 10000) {
                    hasNationalResource = true
                }
            }

            // Ajouter les nouvelles ressources trouvées
            if (newResources.isNotEmpty()) {
                for (res in newResources) {
                    ApiConfig.addDynamicT2Resource(res.id)
                }
            }

            CheckResult(newResources, hasNationalResource)
        } catch (e: Exception) {
            CheckResult(emptyList(), false)
        }
    }

    private fun fetchDatasetMetadata(): JSONObject {
        val request = Request.Builder().url(T2_DATASET_URL).build()
        val response = client.newCall(request).execute()
        try {
            if (!response.isSuccessful) throw Exception("HTTP ${response.code}")
            val body = response.body?.string() ?: throw Exception("Empty body")
            return JSONObject(body)
        } finally {
            response.close()
        }
    }

    /**
     * Asks for a single row and accepts the resource only if that row has a "Département" key,
     * then returns meta.total, the full row count, or 0 when meta or total is absent.
     */
    private fun testResource(rid: String): Long {
        try {
            val url = "${ApiConfig.TABULAR_API_BASE}/resources/$rid/data/?page_size=1"
            val request = Request.Builder().url(url).build()
            val response = client.newCall(request).execute()
            try {
                if (!response.isSuccessful) return 0
                val body = response.body?.string() ?: return 0
                val json = JSONObject(body)
                val data = json.optJSONArray("data") ?: return 0
                if (data.length() == 0) return 0

                // Vérifier que c'est bien du T2 municipal
                val headers = data.getJSONObject(0)
                if (!headers.has("Département")) return 0

                val meta = json.optJSONObject("meta")
                return meta?.optLong("total", 0) ?: 0
            } finally {
                response.close()
            }
        } catch (e: Exception) {
            return 0
        }
    }
}
