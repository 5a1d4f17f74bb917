/*
 * Fetches French municipal election data from tabular-api.data.gouv.fr and turns its JSON rows
 * into Candidature, ResultatBV, ResultatCommune and Elu objects. Every request goes through
 * fetchJson, which first checks the optional ApiCache by full URL, then calls the network. It
 * turns failures into plain Exceptions with French messages for display, and it retries an HTTP
 * 429 once. The public suspend functions switch to Dispatchers.IO and return Result; the list
 * queries read pages until the server's total or an empty page is reached. Polling-station rows
 * are summed into commune totals per list label, and elected officials from two resources are
 * merged.
 */
package com.draroren.mamairie2026.util

import com.draroren.mamairie2026.data.Candidature
import com.draroren.mamairie2026.data.Elu
import com.draroren.mamairie2026.data.RepartitionNuancesDepartement
import com.draroren.mamairie2026.data.ResultatBV
import com.draroren.mamairie2026.data.ResultatCommune
import com.draroren.mamairie2026.data.ResultatListe
import com.draroren.mamairie2026.data.ResultatListeAgrege
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject

/**
 * The cache is optional: when it is null, every fetchJson call hits the network, nothing is stored
 * and clearCache does nothing.
 */
class TabularApiService(
    private val cache: ApiCache? = null
) {

    /**
     * One client serves every request of this instance. Connecting gives up after 15 seconds and
     * reading after 60. The interceptor sets the Accept and User-Agent headers on each outgoing
     * call, including the 429 retry in fetchJson.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val request = chain.request().newBuilder()
                .header("Accept", "application/json")
                .header("User-Agent", "MaMairie2026/1.0")
                .build()
            chain.proceed(request)
        }
        .build()

    // Noms de colonnes encodés pour les URL
    internal val COL_DEPT = enc("Département")
    internal val COL_CIRCO = enc("Circonscription")
    internal val COL_NOM = enc("Nom sur le bulletin de vote")
    internal val COL_PRENOM = enc("Prénom sur le bulletin de vote")
    private val COL_ORDRE = enc("Ordre")
    internal val COL_LIB_DEPT = enc("Libellé département")
    internal val COL_LIB_COMM = enc("Libellé commune")

    /** Efface le cache persistant de l'API */
    suspend fun clearCache() {
        cache?.clear()
    }

    // ─── Helper réseau ─────────────────────────────────────────────────────────

    /**
     * Effectue une requête GET et retourne le JSON parsé.
     * Lance une Exception avec un message utilisateur-friendly en cas d'erreur.
     */
    internal fun fetchJson(url: String): JSONObject {
        // Cache hit ?
        val cached = runBlocking {
            // runBlocking bridges to the suspending cache API; every caller in this class runs
            // fetchJson on Dispatchers.IO, so this blocks an IO thread. Cached text that no longer
            // parses becomes null and falls through to a network fetch.
            cache?.get(url)?.let { s ->
                try { JSONObject(s) } catch (_: Exception) { null }
            }
        }
        if (cached != null) {
            return cached
        }

        val request = Request.Builder().url(url).build()
        // Transport errors become plain Exceptions with display messages. The two specific catches
        // come first because UnknownHostException and SocketTimeoutException are both IOExceptions
        // and would otherwise land in the generic branch.
        val response = try {
            client.newCall(request).execute()
        } catch (e: UnknownHostException) {
            throw Exception("Serveur data.gouv.fr inaccessible. Vérifiez votre connexion internet.")
        } catch (e: SocketTimeoutException) {
            throw Exception("Délai de connexion dépassé. Le serveur ne répond pas.")
        } catch (e: IOException) {
            // The underlying message is cut to 60 characters; a null message falls back to a fixed
            // text.
            throw Exception("Erreur réseau : ${e.message?.take(60) ?: "connexion impossible"}")
        }
        if (!response.isSuccessful) {
            val code = response.code
            // A 429 gets exactly one more attempt after a fixed three-second sleep that blocks the
            // current thread. The first response is closed before waiting so that its connection
            // is released.
            if (code == 429) {
                // Pause courte puis nouvelle tentative unique
                response.close()
                Thread.sleep(3000)
                val retry = client.newCall(request).execute()
                if (retry.isSuccessful) {
                    // A successful retry is parsed and returned right here, so unlike the normal
                    // path its body is never written to the cache.
                    val body = retry.body?.string()
                    retry.close()
                    if (body.isNullOrEmpty()) throw Exception("Réponse vide du serveur.")
                    return try { JSONObject(body) } catch (_: JSONException) {
                        throw Exception("Données invalides reçues du serveur.")
                    }
                }
                // The retry's own status decides the message: a second 429 asks the user to wait,
                // 404 and 5xx get specific texts, anything else is generic.
                val retryCode = retry.code
                retry.close()
                throw Exception(when (retryCode) {
                    429 -> "Trop de requêtes — veuillez patienter quelques instants avant de réessayer (429)."
                    404 -> "Ressource introuvable (404)"
                    in 500..599 -> "Erreur serveur data.gouv.fr ($retryCode)"
                    else -> "Erreur HTTP $retryCode"
                })
            }
            // Example: 503 gives "Erreur serveur data.gouv.fr (503)" and 403 gives "Erreur HTTP
            // 403"; the response is closed before throwing.
            val msg = when (code) {
                404 -> "Ressource introuvable (404)"
                in 500..599 -> "Erreur serveur data.gouv.fr ($code)"
                else -> "Erreur HTTP $code"
            }
            response.close()
            throw Exception(msg)
        }
        // The body is read once into a string; the finally block closes the response whether
        // reading succeeds or throws.
        val body = try { response.body?.string() } catch (_: IOException) {
            throw Exception("Impossible de lire la réponse du serveur.")
        } finally {
            response.close()
        }
        // A null or empty body is rejected before JSON parsing is attempted.
        if (body.isNullOrEmpty()) throw Exception("Réponse vide du serveur.")
        val json = try { JSONObject(body) } catch (_: JSONException) {
            throw Exception("Données invalides reçues du serveur.")
        }
        // Only a body that parsed is cached, keyed by the full URL with its filters and page
        // number, so each page is its own entry and an identical later call skips the network.
        cache?.let { c -> runBlocking { c.put(url, body) } }
        return json
    }

    /**
     * Form encoding as done by URLEncoder: spaces become + and non-ASCII letters become
     * percent-encoded UTF-8 bytes, so "Libellé commune" becomes "Libell%C3%A9+commune", the form
     * written by hand in getCandidaturesByCommune.
     */
    internal fun enc(value: String) = URLEncoder.encode(value, "UTF-8")

    // ─── Parsing ────────────────────────────────────────────────────────────────

    internal fun parseCandidature(r: JSONObject) = Candidature(
        codeDepartement = r.optString("Code département", ""),
        departement = r.optString("Département", ""),
        codeCirconscription = r.optString("Code circonscription", ""),
        circonscription = r.optString("Circonscription", ""),
        numeroPanneau = r.optString("Numéro de panneau", ""),
        libelleAbregeListe = r.optString("Libellé abrégé de liste", ""),
        libelleListe = r.optString("Libellé de la liste", ""),
        codeNuanceListe = r.optString("Code nuance de liste", ""),
        nuanceListe = r.optString("Nuance de liste", ""),
        teteListe = if (r.optBoolean("Tête de liste", false)) "OUI" else "NON",
        ordre = r.optString("Ordre", ""),
        sexe = r.optString("Sexe", ""),
        nom = r.optString("Nom sur le bulletin de vote", ""),
        prenom = r.optString("Prénom sur le bulletin de vote", ""),
        nationalite = r.optString("Nationalité", ""),
        codePersonnalite = r.optString("Code personnalité", ""),
        cc = r.optString("CC", "")
    )

    // ─── Recherches d'affichage ─────────────────────────────────────────────────

    /**
     * Interroge page par page les enregistrements du département avec page_size=200
     * et émet, pour chaque page, les noms de communes trouvés.
     * Le Flow s'exécute sur Dispatchers.IO grâce à flowOn().
     */
    fun getCommunesFlow(departement: String, tour: Int): Flow<List<String>> = flow {
        // The resource id depends on the round, so tour 1 and tour 2 read different datasets.
        val rid  = Constants.getMunicipalRID(tour)
        val dept = enc(departement.trim())
        var page = 1

        while (true) {
            val url = "https://tabular-api.data.gouv.fr/api/resources/$rid/data/" +
                      "?CODDPT__exact=$dept&page=$page&page_size=200"
            val json = fetchJson(url)
            // A response without a "data" array, or with an empty one, ends the flow without
            // emitting.
            val data = json.optJSONArray("data") ?: break
            if (data.length() == 0) break

            val communes = (0 until data.length())
                .map { data.getJSONObject(it).optString("Libellé commune", "") }
                .filter { it.isNotEmpty() }
            // Each page is emitted as soon as it is parsed, so a collector receives communes in
            // increments; empty labels are dropped, but the same name can appear on several pages.
            emit(communes)

            val total     = json.optLong("total", 0L)
            val pageSize  = json.optInt("page_size", 200)
            // Page count is total divided by page size, rounded up: total 450 with page_size 200
            // gives (450+199)/200 = 3 pages. A missing or zero total counts as one page, so the
            // loop stops after the first.
            val totalPages = if (total > 0) ((total + pageSize - 1) / pageSize).toInt() else 1
            if (page >= totalPages) break
            page++
        }
    }.flowOn(Dispatchers.IO)

    /** Communes du département via Flow, triées et sans doublons */
    suspend fun getCommunes(departement: String, tour: Int): Result<List<String>> = withContext(Dispatchers.IO) {
        try {
            // The LinkedHashSet removes names repeated across pages, and sorted() then orders them
            // by plain String comparison.
            val communes = LinkedHashSet<String>()
            getCommunesFlow(departement, tour).collect { communes.addAll(it) }
            // A department that yields no commune is reported as a failure even though no
            // exception occurred.
            if (communes.isEmpty()) {
                Result.failure(Exception("Aucune commune trouvée pour ce département. L'API data.gouv.fr peut être temporairement indisponible."))
            } else {
                Result.success(communes.sorted())
            }
        } catch (e: Exception) {
            // Network, HTTP and parsing exceptions raised by fetchJson during collection end up
            // here as a failure.
            Result.failure(e)
        }
    }

    /** Candidatures d'une commune spécifique (max 50) */
    suspend fun getCandidaturesByCommune(departement: String, commune: String, tour: Int): Result<List<Candidature>> =
        withContext(Dispatchers.IO) {
            // runCatching turns any exception from fetchJson into Result.failure.
            runCatching {
                val rid     = Constants.getMunicipalRID(tour)
                val dept    = enc(departement.trim())
                val comm    = enc(commune.trim())
                val encCols = URLEncoder.encode(Constants.COLUMNS_MUNICIPAL, "UTF-8")
                // Only one page of at most 50 rows is requested and no further page is read. The
                // commune filter's column name is written already encoded, while both filter
                // values go through enc.
                val url = "https://tabular-api.data.gouv.fr/api/resources/$rid/data/" +
                          "?CODDPT__exact=$dept&Libell%C3%A9+commune__exact=$comm" +
                          "&columns=$encCols&page_size=50"
                val json = fetchJson(url)
                // A response with no "data" array yields an empty successful list rather than a
                // failure.
                val data = json.optJSONArray("data") ?: return@runCatching emptyList()
                (0 until data.length()).map { parseCandidature(data.getJSONObject(it)) }
            }
        }

    /** Recherche d'un candidat par nom (max 50) */
    suspend fun searchCandidatures(query: String, tour: Int): Result<List<Candidature>> =
        withContext(Dispatchers.IO) {
            runCatching {
                val rid     = Constants.getMunicipalRID(tour)
                // The query is encoded as given, without trimming, and matched as a substring of
                // the ballot name through __contains.
                val encQ    = URLEncoder.encode(query, "UTF-8")
                val encCols = URLEncoder.encode(Constants.COLUMNS_MUNICIPAL, "UTF-8")
                val url = "https://tabular-api.data.gouv.fr/api/resources/$rid/data/" +
                          "?Nom%20sur%20le%20bulletin%20de%20vote__contains=$encQ" +
                          "&columns=$encCols&page_size=50"
                val json = fetchJson(url)
                val data = json.optJSONArray("data") ?: return@runCatching emptyList()
                (0 until data.length()).map { parseCandidature(data.getJSONObject(it)) }
            }
        }

    /**
     * Fetches the first page of up to 500 candidature rows for a department, without paging
     * further, restricted to Constants.COLUMNS_MUNICIPAL and parsed by parseCandidature; a missing
     * "data" array gives an empty success.
     */
    suspend fun getAnalyseSample(departement: String, tour: Int): Result<List<Candidature>> =
        withContext(Dispatchers.IO) {
            runCatching {
                val rid     = Constants.getMunicipalRID(tour)
                val dept    = enc(departement.trim())
                val encCols = URLEncoder.encode(Constants.COLUMNS_MUNICIPAL, "UTF-8")
                val url = "https://tabular-api.data.gouv.fr/api/resources/$rid/data/" +
                          "?CODDPT__exact=$dept&columns=$encCols&page_size=500"
                val json = fetchJson(url)
                val data = json.optJSONArray("data") ?: return@runCatching emptyList()
                (0 until data.length()).map { parseCandidature(data.getJSONObject(it)) }
            }
        }

    // ─── Résultats électoraux ─────────────────────────────────────────────────

    /** Communes ayant au moins un bureau de vote dont le premier tour a un résultat (votants > 0) */
    suspend fun getCommunesAvecResultats(departement: String, tour: Int): Result<Set<String>> =
        withContext(Dispatchers.IO) {
            runCatching {
                val rid      = Constants.getMunicipalResultatsRID(tour)
                val dept     = enc(departement.trim())
                // Only tour 1 adds a server-side filter keeping rows whose votants column is
                // greater than 0; other rounds are not filtered.
                val filtreT1 = if (tour == 1) {
                    val c = enc(Constants.COL_VOTANTS_T1)
                    "&${c}__greater=0"
                } else ""
                val communes = mutableSetOf<String>()
                var page = 1
                // Every page of 200 rows is read, up to the "total" the server reports.
                while (true) {
                val url = "https://tabular-api.data.gouv.fr/api/resources/$rid/data/" +
                          "?${Constants.COL_CODE_DEPT}__exact=$dept&page_size=200&page=$page&columns=${Constants.COL_LIBELLE_COMMUNE}$filtreT1"
                val json = fetchJson(url)
                val data = json.optJSONArray("data") ?: break
                (0 until data.length())
                    .map { data.getJSONObject(it).optString(Constants.COL_LIBELLE_COMMUNE, "") }
                    .filter { it.isNotEmpty() }
                    .let { communes += it }
                // Stops once the rows requested so far reach the total: with total 450, pages 1
                // (200) and 2 (400) continue and page 3 (600) stops. A missing total reads as 0
                // and stops after page 1.
                if (page * 200L >= json.optLong("total", 0L)) break
                page++
                }
                // The set keeps each commune once, in first-seen order, without sorting.
                communes
            }
        }

    /** Résultats par bureau de vote pour une commune */
    suspend fun getResultatsByCommune(dept: String, commune: String, tour: Int): Result<List<ResultatBV>> =
        withContext(Dispatchers.IO) {
            runCatching {
                val rid      = Constants.getMunicipalResultatsRID(tour)
                // maxCand bounds both the columns requested and the list slots parsed by
                // parseResultatBV, so the two stay in step.
                val maxCand  = Constants.MAX_CANDIDATS_BV_T1
                val deptEnc  = enc(dept.trim())
                val communeEnc = enc(commune.trim())

                // Sélectionner uniquement les colonnes nécessaires : métadonnées + candidats jusqu'à maxCand
                val colonnesSet = mutableSetOf(
                    Constants.COL_CODE_DEPT, Constants.COL_LIBELLE_DEPT,
                    Constants.COL_CODE_COMMUNE, Constants.COL_LIBELLE_COMMUNE,
                    Constants.COL_CODE_BV,
                    Constants.COL_INSCRITS_T1, Constants.COL_VOTANTS_T1, Constants.COL_PCT_VOTANTS_T1,
                    Constants.COL_ABSTENTIONS_T1, Constants.COL_PCT_ABSTENTIONS_T1,
                    Constants.COL_EXPRIMES_T1, Constants.COL_PCT_EXPRIMES_INS_T1, Constants.COL_PCT_EXPRIMES_VOT_T1,
                    Constants.COL_BLANCS_T1, Constants.COL_PCT_BLANCS_INS_T1, Constants.COL_PCT_BLANCS_VOT_T1,
                    Constants.COL_NULS_T1, Constants.COL_PCT_NULS_INS_T1, Constants.COL_PCT_NULS_VOT_T1
                )
                // Adds four columns per list index: "Voix 1", "Nuance liste 1" and the two labels.
                // Being a set, it never requests a column twice.
                for (n in 1..maxCand) {
                    colonnesSet += "Voix $n"; colonnesSet += "Nuance liste $n"
                    colonnesSet += "Libellé de liste $n"; colonnesSet += "Libellé abrégé de liste $n"
                }
                // The comma-joined names are encoded as one value, so the commas themselves become
                // %2C.
                val colonnes     = enc(colonnesSet.joinToString(","))
                val filterCommune = enc(Constants.COL_LIBELLE_COMMUNE)

            val results = mutableListOf<ResultatBV>()
            var page = 1
            var hasMore = true

            // Pagination uses the same rounded-up page count as getCommunesFlow; a missing total
            // yields a single page.
            while (hasMore) {
                val url = "https://tabular-api.data.gouv.fr/api/resources/$rid/data/" +
                          "?${Constants.COL_CODE_DEPT}__exact=$deptEnc" +
                          "&${filterCommune}__exact=$communeEnc" +
                          "&columns=$colonnes&page_size=200&page=$page"
                val json = fetchJson(url)
                // A page without "data" ends the loop but keeps the rows already collected.
                val data = json.optJSONArray("data") ?: break

                for (i in 0 until data.length()) {
                    results += parseResultatBV(data.getJSONObject(i), maxCand)
                }

                val total = json.optLong("total", 0L)
                val pageSize = json.optInt("page_size", 200)
                val totalPages = if (total > 0) ((total + pageSize - 1) / pageSize).toInt() else 1
                hasMore = page < totalPages
                page++
            }
            results
            }
        }

    /** Résultats agrégés au niveau commune */
    suspend fun getResultatsAgregesByCommune(dept: String, commune: String, tour: Int): Result<ResultatCommune> =
        withContext(Dispatchers.IO) {
            // Result.map runs the aggregation only on success; a failure passes through unchanged.
            getResultatsByCommuneBody(tour, dept, commune).map { bvs ->
                // Libellé officiel de la commune s'il est renseigné, sinon celui demandé
                val libelle = bvs.firstOrNull()?.libelleCommune?.ifEmpty { commune } ?: commune
                agregerResultats(libelle, bvs)
            }
        }

    /**
     * Builds one polling-station row. Slot n from 1 to maxCandidats becomes a ResultatListe only
     * when "Voix n" reads as an integer: a slot with 0 votes is kept, while a missing or
     * non-numeric value reads as -1 and is skipped. Absent scalar fields become 0, "" or "NON".
     */
    internal fun parseResultatBV(r: JSONObject, maxCandidats: Int): ResultatBV {
        val listes = (1..maxCandidats).mapNotNull { n ->
            val voix = r.optInt("Voix $n", -1)
            if (voix < 0) return@mapNotNull null
            ResultatListe(
                numeroPanneau = r.optString("Numéro de panneau $n", ""),
                nomCandidat = r.optString("Nom candidat $n", ""),
                prenomCandidat = r.optString("Prénom candidat $n", ""),
                sexeCandidat = r.optString("Sexe candidat $n", ""),
                nuanceListe = r.optString("Nuance liste $n", ""),
                libelleAbregeListe = r.optString("Libellé abrégé de liste $n", ""),
                libelleListe = r.optString("Libellé de liste $n", ""),
                voix = voix,
                pctVoixInscrits = parsePct(r.optString("% Voix/inscrits $n", "")),
                pctVoixExprimes = parsePct(r.optString("% Voix/exprimés $n", "")),
                elu = r.optString("Elu $n", "NON"),
                siegesCM = r.optInt("Sièges au CM $n", 0),
                siegesCC = r.optInt("Sièges au CC $n", 0)
            )
        }
        return ResultatBV(
            codeDepartement = r.optString("Code département", ""),
            libelleDepartement = r.optString("Libellé département", ""),
            codeCommune = r.optString("Code commune", ""),
            libelleCommune = r.optString("Libellé commune", ""),
            codeBV = r.optString("Code BV", ""),
            inscrits = r.optInt("Inscrits", 0),
            votants = r.optInt("Votants", 0),
            pctVotants = parsePct(r.optString("% Votants", "")),
            abstentions = r.optInt("Abstentions", 0),
            pctAbstentions = parsePct(r.optString("% Abstentions", "")),
            exprimes = r.optInt("Exprimés", 0),
            pctExprimesInscrits = parsePct(r.optString("% Exprimés/inscrits", "")),
            pctExprimesVotants = parsePct(r.optString("% Exprimés/votants", "")),
            blancs = r.optInt("Blancs", 0),
            pctBlancsInscrits = parsePct(r.optString("% Blancs/inscrits", "")),
            pctBlancsVotants = parsePct(r.optString("% Blancs/votants", "")),
            nuls = r.optInt("Nuls", 0),
            pctNulsInscrits = parsePct(r.optString("% Nuls/inscrits", "")),
            pctNulsVotants = parsePct(r.optString("% Nuls/votants", "")),
            listes = listes
        )
    }

    /**
     * Accepts French-formatted values: "12,5 %" becomes "12.5" and then 12.5; an empty or
     * unparsable string gives 0.0.
     */
    internal fun parsePct(s: String): Double =
        s.replace("%", "").replace(",", ".").trim().toDoubleOrNull() ?: 0.0

    /**
     * Sums station counts into commune totals and merges the list entries of all stations by
     * label, then orders the lists by total votes, highest first.
     */
    private fun agregerResultats(commune: String, bvs: List<ResultatBV>): ResultatCommune {
        val totalInscrits = bvs.sumOf { it.inscrits }
        val totalVotants = bvs.sumOf { it.votants }
        val totalExprimes = bvs.sumOf { it.exprimes }
        val totalAbstentions = bvs.sumOf { it.abstentions }
        val totalBlancs = bvs.sumOf { it.blancs }
        val totalNuls = bvs.sumOf { it.nuls }
        // Example: 1000 inscrits and 640 votants give 64.0; zero inscrits gives 0.0 instead of a
        // division by zero.
        val participation = if (totalInscrits > 0) totalVotants.toDouble() / totalInscrits * 100.0 else 0.0
        val abstention = if (totalInscrits > 0) totalAbstentions.toDouble() / totalInscrits * 100.0 else 0.0

        // Agréger les listes en sommant les voix par libellé de liste
        val listesMap = mutableMapOf<String, MutableList<ResultatListe>>()
        for (bv in bvs) {
            for (l in bv.listes) {
                // The full label is the grouping key, with the short label as fallback; an entry
                // with both empty is left out of the lists, though its station's exprimés still
                // count in the totals.
                val key = l.libelleListe.ifEmpty { l.libelleAbregeListe }
                if (key.isNotEmpty()) listesMap.getOrPut(key) { mutableListOf() }.add(l)
            }
        }
        val listesAgregees = listesMap.map { (libelle, entries) ->
            val voixTot = entries.sumOf { it.voix }
            // Nom du candidat de la première entrée de la liste
            val teteliste = entries.first()
            // Only the first entry of the group is considered. A name or first name equal to the
            // text "null" in any case counts as empty, so a real first name with nom "null" yields
            // just the first name.
            val nomCandidat = listOf(teteliste)
                .map { e ->
                    val nom    = if (e.nomCandidat.equals("null", ignoreCase = true)) "" else e.nomCandidat
                    val prenom = if (e.prenomCandidat.equals("null", ignoreCase = true)) "" else e.prenomCandidat
                    "$prenom $nom".trim()
                }
                .firstOrNull { it.isNotEmpty() } ?: ""
            // Example: 300 votes out of 600 exprimés gives 50.0. elu is true if any station's
            // entry equals exactly "OUI"; seats are taken from the first entry, not summed.
            ResultatListeAgrege(
                libelleListe = libelle,
                libelleAbregeListe = entries.first().libelleAbregeListe,
                nuanceListe = entries.first().nuanceListe,
                nomTeteListe = nomCandidat.ifEmpty { entries.first().libelleListe.ifEmpty { entries.first().libelleAbregeListe } },
                totalVoix = voixTot,
                pctVoixExprimes = if (totalExprimes > 0) voixTot.toDouble() / totalExprimes * 100.0 else 0.0,
                elu = entries.any { it.elu == "OUI" },
                siegesCM = entries.firstOrNull()?.siegesCM ?: 0,
                siegesCC = entries.firstOrNull()?.siegesCC ?: 0
            )
        }.sortedByDescending { it.totalVoix }

        // nbBV counts the station rows received, so zero rows give zero totals and an empty list.
        return ResultatCommune(
            libelleCommune = commune,
            nbBV = bvs.size,
            inscrits = totalInscrits,
            votants = totalVotants,
            abstentions = totalAbstentions,
            exprimes = totalExprimes,
            blancs = totalBlancs,
            nuls = totalNuls,
            pctParticipation = participation,
            pctAbstention = abstention,
            listes = listesAgregees
        )
    }

    // ─── Élus municipaux ──────────────────────────────────────────────────────

    /** Élus municipaux d'une commune (déduplication par nom, prénom et commune) */
    suspend fun getElusByCommune(dept: String, commune: String, tour: Int): Result<List<Elu>> =
        withContext(Dispatchers.IO) {
            // Both resources are queried, and each failure is swallowed into an empty list, so the
            // call still succeeds, possibly empty, when both fail.
            runCatching {
                // Le filtre CODCOM__exact garantit le bon filtrage géographique.
                // On interroge les 2 ressources et on merge avec déduplication.
                val rid1 = Constants.MUNICIPAL_ELUS_RID_1
                val rid2 = Constants.MUNICIPAL_ELUS_RID_2
                val codeDept = dept.trim()
                // Here commune is a commune code matched against CODCOM, not the label used by the
                // other methods.
                val codeCom  = commune.trim()

                // elus1 comes first in the concatenation, and distinctBy keeps first occurrences,
                // so on duplicates the entry from the first resource wins; the final order is by
                // nom.
                val elus1 = try { queryElus(rid1, codeDept, codeCom).getOrThrow() } catch (_: Exception) { emptyList() }
                val elus2 = try { queryElus(rid2, codeDept, codeCom).getOrThrow() } catch (_: Exception) { emptyList() }

                // Déduplication par nom+prenom+CODCOM (garder le premier trouvé)
                (elus1 + elus2).distinctBy { "${it.nom}|${it.prenom}|${it.codeCommune}" }
                               .sortedBy { it.nom }
            }
        }

    /** Élus d'une ressource donnée pour un département et une commune */
    internal fun queryElus(elusRid: String, codeDept: String, codeCommune: String): Result<List<Elu>> {
        // Reads a single page of up to 200 rows from the base address in ApiConfig; no further
        // page is requested.
        val elusUrl = "${ApiConfig.TABULAR_API_BASE}/resources/$elusRid/data/" +
                      "?CODDPT__exact=${enc(codeDept)}&CODCOM__exact=${enc(codeCommune)}" +
                      "&page_size=200"
        // Exceptions from fetchJson propagate as thrown exceptions rather than Result.failure,
        // which is why getElusByCommune wraps each call in try; a missing "data" array is an empty
        // success.
        val data = fetchJson(elusUrl).optJSONArray("data") ?: return Result.success(emptyList())
        val elus = ArrayList<Elu>()
        for (i in 0 until data.length()) {
            val r = data.getJSONObject(i)
            // Each row maps field by field; a missing field becomes "", 0 or false.
            elus.add(
                Elu(
                    nom = r.optString("NOMPSN", ""),
                    prenom = r.optString("PREPSN", ""),
                    sexe = r.optString("SEXPSN", ""),
                    dateNaissance = r.optString("DATNAIPSN", ""),
                    codeProfession = r.optString("CODPRO", ""),
                    effectifLegal = r.optInt("EFFECTIF_LEGAL", 0),
                    codeDepartement = r.optString("CODDPT", ""),
                    codeCommune = r.optString("CODCOM", ""),
                    estEluEPCI = r.optBoolean("IND_ELU_EPCI", false),
                    codeNuanceListe = r.optString("CODE_NUANCE_DE_LISTE", ""),
                    codePersonnalite = r.optString("CODE_PERSONNALITE", ""),
                    tourElection = r.optString("TOUR_ELECTION", "")
                )
            )
        }
        // Every return from this method is a success; failures only leave as exceptions.
        return Result.success(elus)
    }
}
