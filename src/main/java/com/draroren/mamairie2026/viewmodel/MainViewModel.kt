package com.draroren.mamairie2026.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.draroren.mamairie2026.data.AppDatabase
import com.draroren.mamairie2026.data.Candidature
import com.draroren.mamairie2026.data.Elu
import com.draroren.mamairie2026.data.RepartitionNuancesDepartement
import com.draroren.mamairie2026.data.ResultatCommune
import com.draroren.mamairie2026.util.ApiCache
import com.draroren.mamairie2026.util.ApiConfig
import com.draroren.mamairie2026.util.DatasetChecker
import com.draroren.mamairie2026.util.NetworkMonitor
import com.draroren.mamairie2026.util.StatsGenerales
import com.draroren.mamairie2026.util.TabularApiService
import com.draroren.mamairie2026.util.getAnalyseSample
import com.draroren.mamairie2026.util.getCandidaturesByCommune
import com.draroren.mamairie2026.util.getCommunesAvecResultats
import com.draroren.mamairie2026.util.getCommunesFlow
import com.draroren.mamairie2026.util.getElusByCommuneBody
import com.draroren.mamairie2026.util.getRepartitionNuancesByDepartementBody
import com.draroren.mamairie2026.util.getStatsByDepartementBody
import com.draroren.mamairie2026.util.getTotalCandidaturesCount
import com.draroren.mamairie2026.util.getTotalCommunesCount
import com.draroren.mamairie2026.util.searchCandidatures
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    internal val api = TabularApiService(ApiCache(AppDatabase.getInstance(application)))

    data class DbStats(
        val totalCandidatures: Long = 0,
        val totalCommunes: Long = 0
    )

    internal val _selectedTour = MutableStateFlow(1) // 1 = Tour 1, 2 = Tour 2
    val selectedTour: StateFlow<Int> = _selectedTour.asStateFlow()

    private val _isLoadingDepartements = MutableStateFlow(false)
    val isLoadingDepartements: StateFlow<Boolean> = _isLoadingDepartements.asStateFlow()

    private val _isLoadingStats = MutableStateFlow(false)
    val isLoadingStats: StateFlow<Boolean> = _isLoadingStats.asStateFlow()

    private val _departements = MutableStateFlow<List<String>>(emptyList())
    val departements: StateFlow<List<String>> = _departements.asStateFlow()

    private val _selectedDepartement = MutableStateFlow<String?>(null)
    val selectedDepartement: StateFlow<String?> = _selectedDepartement.asStateFlow()

    internal val _communes = MutableStateFlow<List<String>>(emptyList())
    val communes: StateFlow<List<String>> = _communes.asStateFlow()

    /** Communes ayant au moins une ligne de résultats agrégés. */
    private val _communesAvecResultats = MutableStateFlow<Set<String>>(emptySet())
    val communesAvecResultats: StateFlow<Set<String>> = _communesAvecResultats.asStateFlow()

    private val _isLoadingCommunes = MutableStateFlow(false)
    val isLoadingCommunes: StateFlow<Boolean> = _isLoadingCommunes.asStateFlow()

    private val _communesError = MutableStateFlow<String?>(null)
    val communesError: StateFlow<String?> = _communesError.asStateFlow()

    private val _selectedCommune = MutableStateFlow<String?>(null)
    val selectedCommune: StateFlow<String?> = _selectedCommune.asStateFlow()

    private val _candidatures = MutableStateFlow<List<Candidature>>(emptyList())
    val candidatures: StateFlow<List<Candidature>> = _candidatures.asStateFlow()

    private val _isLoadingCandidatures = MutableStateFlow(false)
    val isLoadingCandidatures: StateFlow<Boolean> = _isLoadingCandidatures.asStateFlow()

    private val _candidaturesError = MutableStateFlow<String?>(null)
    val candidaturesError: StateFlow<String?> = _candidaturesError.asStateFlow()

    private val _elus = MutableStateFlow<List<Elu>>(emptyList())
    val elus: StateFlow<List<Elu>> = _elus.asStateFlow()

    private val _isLoadingElus = MutableStateFlow(false)
    val isLoadingElus: StateFlow<Boolean> = _isLoadingElus.asStateFlow()

    private val _elusError = MutableStateFlow<String?>(null)
    val elusError: StateFlow<String?> = _elusError.asStateFlow()

    private val _repartitionNuances = MutableStateFlow<RepartitionNuancesDepartement?>(null)
    val repartitionNuances: StateFlow<RepartitionNuancesDepartement?> = _repartitionNuances.asStateFlow()

    private val _isLoadingRepartition = MutableStateFlow(false)
    val isLoadingRepartition: StateFlow<Boolean> = _isLoadingRepartition.asStateFlow()

    private val _statsDepartement = MutableStateFlow<StatsGenerales?>(null)
    val statsDepartement: StateFlow<StatsGenerales?> = _statsDepartement.asStateFlow()

    private val _statsError = MutableStateFlow<String?>(null)
    val statsError: StateFlow<String?> = _statsError.asStateFlow()

    private val _resultatsCommune = MutableStateFlow<ResultatCommune?>(null)
    val resultatsCommune: StateFlow<ResultatCommune?> = _resultatsCommune.asStateFlow()

    private val _isLoadingResultats = MutableStateFlow(false)
    val isLoadingResultats: StateFlow<Boolean> = _isLoadingResultats.asStateFlow()

    private val _resultatsError = MutableStateFlow<String?>(null)
    val resultatsError: StateFlow<String?> = _resultatsError.asStateFlow()

    // Commune dont les résultats sont chargés (utilisée par retryResultats)
    private val _selectedCommuneResultats = MutableStateFlow<String?>(null)

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    private val _searchResults = MutableStateFlow<List<Candidature>>(emptyList())
    val searchResults: StateFlow<List<Candidature>> = _searchResults.asStateFlow()

    private val _isSearching = MutableStateFlow(false)
    val isSearching: StateFlow<Boolean> = _isSearching.asStateFlow()

    private val _searchError = MutableStateFlow<String?>(null)
    val searchError: StateFlow<String?> = _searchError.asStateFlow()

    /**
     * This starts as a zero-valued instance rather than null, so the copy calls in loadLiveStats
     * always have a value to update.
     */
    internal val _dbStats = MutableStateFlow<DbStats?>(DbStats())
    val dbStats: StateFlow<DbStats?> = _dbStats.asStateFlow()

    internal val _isOnline = MutableStateFlow(true)
    val isOnline: StateFlow<Boolean> = _isOnline.asStateFlow()

    private val _isReady = MutableStateFlow(false)
    val isReady: StateFlow<Boolean> = _isReady.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    // Flux d'événements pour déclencher l'affichage d'une publicité interstitielle
    private val _showAdEvent = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1)
    val showAdEvent: SharedFlow<Unit> = _showAdEvent.asSharedFlow()

    private val _datasetUpdateInfo = MutableStateFlow<String?>(null)
    val datasetUpdateInfo: StateFlow<String?> = _datasetUpdateInfo.asStateFlow()

    // Recherche de candidats en cours (annulée à chaque nouvelle saisie).
    private var searchJob: Job? = null

    // Job de chargement des stats du département sélectionné (annulé si le département change).
    // Évite que le résultat d'un chargement lent écrase celui d'un département sélectionné ensuite.
    private var chargementStatsJob: Job? = null

    // Job dédié au chargement progressif des communes (streaming API → liste croissante).
    // Annulé dès que l'utilisateur change de département pour éviter qu'un chargement terminé
    // en retard n'affiche les communes de l'ancien département.
    private var chargementCommunesJob: Job? = null

    // Chargements liés au choix en cours, annulés quand un autre choix les remplace.
    private var chargementCandidaturesJob: Job? = null
    private var chargementResultatsJob: Job? = null
    private var chargementElusJob: Job? = null
    private var chargementAnalyseJob: Job? = null
    private var chargementCompareJob: Job? = null

    // Jobs de chargement du comparateur (une par section A / B).
    // Annulés lors d'un nouveau chargement ou d'un effacement de la section pour éviter les résultats périmés.
    private var chargementComparateur1: Job? = null
    private var chargementComparateur2: Job? = null

    private fun retryWhenOnline(block: () -> Unit) {
        // There is no de-duplication. Each failure while offline adds one more entry, and every
        // entry runs once when the connection comes back. Queue access stays on viewModelScope's
        // main dispatcher, so the plain list is not shared across threads.
        if (_isOnline.value) block() else retryQueue += block
    }

    private fun loadInitialData() {
        _departements.value = ApiConfig.getDepartements(_selectedTour.value)
        // If a tour has no entry in ApiConfig.STATS, zeros are shown until loadLiveStats replaces
        // them.
        val tourStats = ApiConfig.STATS[_selectedTour.value] ?: ApiConfig.TourStats(0, 0)
        _dbStats.value = DbStats(
            totalCandidatures = tourStats.totalCandidatures,
            totalCommunes = tourStats.totalCommunes
        )
        // The view model is marked ready from the static values alone. Live totals arrive later
        // and do not block this.
        _isReady.value = true
        // Charger les totaux officiels du tour en arrière-plan (non bloquant)
        loadLiveStats()
    }

    /**
     * This is declared here but read by init and the connectivity collector, so it must stay above
     * the init block.
     */
    private val _isLiveStatsLoaded = MutableStateFlow(false)
    val isLiveStatsLoaded: StateFlow<Boolean> = _isLiveStatsLoaded.asStateFlow()

    // File d'attente de réessai partagée par les fonctions de chargement.
    // Chaque fonction de chargement s'y enregistre quand isOnline=false,
    // et la lambda collector la vide automatiquement dès retour de la connexion.
    internal val retryQueue = mutableListOf<() -> Unit>()

    fun selectTour(tour: Int) {
        if (tour == _selectedTour.value) return
        // Annuler les chargements en cours liés au tour précédent
        chargementCommunesJob?.cancel()
        chargementStatsJob?.cancel()
        searchJob?.cancel()
        // Arrêter les indicateurs de chargement des opérations annulées
        _isLoadingCommunes.value = false
        _isLoadingStats.value = false
        _isSearching.value = false
        // Afficher une publicité interstitielle à chaque changement de tour
        _showAdEvent.tryEmit(Unit)
        _selectedTour.value = tour
        _selectedDepartement.value = null
        _selectedCommune.value = null
        _selectedCommuneResultats.value = null
        _candidatures.value = emptyList()
        _communes.value = emptyList()
        _statsDepartement.value = null
        _resultatsCommune.value = null
        // Réinitialiser aussi les états des résultats pour annuler un chargement en cours
        _isLoadingResultats.value = false
        _resultatsError.value = null
        // Réinitialiser toutes les erreurs liées au tour précédent
        _communesError.value = null
        _candidaturesError.value = null
        _searchError.value = null
        _statsError.value = null
        // Réinitialiser aussi la recherche pour forcer un rechargement avec le nouveau tour
        _searchQuery.value = ""
        _searchResults.value = emptyList()
        // Réinitialiser les stats officiels pour le nouveau tour
        _isLiveStatsLoaded.value = false
        loadInitialData()
    }

    internal fun loadLiveStats() {
        val tourAtStart = _selectedTour.value
        viewModelScope.launch {
            // Exécuter les deux chargements en parallèle.
            var candidaturesOk = false
            var communesOk = false
            val candidaturesJob = launch {
                candidaturesOk = api.getTotalCandidaturesCount(tourAtStart)
                    .onSuccess { total ->
                        if (_selectedTour.value == tourAtStart) {
                            // Each child copies the current value and changes only its own field.
                            // Both run on the main dispatcher, so one update cannot overwrite the
                            // other's field. A result for a tour that is no longer selected is
                            // discarded.
                            _dbStats.value = _dbStats.value?.copy(totalCandidatures = total)
                        }
                    }
                    .isSuccess
            }
            val communesJob = launch {
                communesOk = api.getTotalCommunesCount(tourAtStart)
                    .onSuccess { total ->
                        if (_selectedTour.value == tourAtStart) {
                            _dbStats.value = _dbStats.value?.copy(totalCommunes = total)
                        }
                    }
                    .isSuccess
            }
            candidaturesJob.join()
            communesJob.join()
            // The flag becomes true only if both totals loaded for the tour still selected. If it
            // stays false, the next reconnect calls loadLiveStats again.
            if (_selectedTour.value == tourAtStart) _isLiveStatsLoaded.value = candidaturesOk && communesOk
        }
    }

    fun selectDepartement(dept: String?) {
        // Annuler le chargement de communes précédent dès que le département change,
        // pour éviter qu'un émetteur tardif ne réécrive la liste de communes
        // d'un département déjà quitté.
        chargementCommunesJob?.cancel()
        // Annuler aussi le chargement des stats du département précédent
        chargementStatsJob?.cancel()
        _selectedDepartement.value = dept
        _selectedCommune.value = null
        _selectedCommuneResultats.value = null
        _candidatures.value = emptyList()
        _resultatsCommune.value = null
        _isLoadingResultats.value = false
        _resultatsError.value = null

        if (dept != null) {
            // Passer directement en état de chargement pour éviter tout flash "0 commune"
            _isLoadingCommunes.value = true
            _isLoadingStats.value = true
            _communes.value = emptyList()
            _communesError.value = null
            _statsDepartement.value = null
            _statsError.value = null
            loadCommunes(dept)
            loadStatsDepartement(dept)
        } else {
            _communes.value = emptyList()
            _communesError.value = null
            _statsDepartement.value = null
            _isLoadingCommunes.value = false
            _isLoadingStats.value = false
        }
    }

    private fun loadCommunes(departement: String) {
        chargementCommunesJob = viewModelScope.launch {
            try {
            _isLoadingCommunes.value = true
            _communesError.value = null
            _communes.value = emptyList()
            _communesAvecResultats.value = emptySet()

            // Accumulateur partagé avec le collecteur du flux.
            val allCommunes = mutableListOf<String>()
            var hasError = false

            // Flux progressif : chaque émission s'ajoute à la liste de communes affichée.
            try {
                // A CancellationException is also an Exception, so a cancelled collect lands in
                // the catch below. When the connectivity collector cancels this job, _isOnline is
                // already false, so an empty list queues a reload here instead of showing an
                // error.
                api.getCommunesFlow(_selectedTour.value, departement).collect { list ->
                    allCommunes.addAll(list.sorted())
                    _communes.value = allCommunes.sorted()
                    // Dès que les communes arrivent, arrêter le spinner principal.
                    if (allCommunes.isNotEmpty()) {
                        _isLoadingCommunes.value = false
                    }
                }
            } catch (e: Exception) {
                // Cancelled while online (another department or tour picked): nothing to report.
                if (e is CancellationException && _isOnline.value) throw e
                // A partial list already shown is kept and the failure is not reported. An error
                // appears only when no emission arrived at all.
                if (allCommunes.isEmpty()) {
                    // Hors ligne : réessayer automatiquement au retour de la connexion
                    if (!_isOnline.value) {
                        retryWhenOnline { loadCommunes(departement) }
                        _communesError.value = "Connexion perdue. Reprise automatique dès que possible…"
                    } else {
                        _communesError.value = e.message ?: "Erreur inconnue"
                    }
                    hasError = true
                }
            }

            // Ignorer si l'utilisateur a changé de département pendant le chargement
            if (_selectedDepartement.value == departement) {
                val resultatsResult = api.getCommunesAvecResultats(_selectedTour.value, departement)
                // Check the selection again after the suspending call, because the user may have
                // picked another department while it ran.
                if (_selectedDepartement.value != departement) return@launch
                // A failed lookup is ignored here and leaves the set empty. An empty set still
                // permits the "no commune" message below.
                resultatsResult.getOrNull()?.let { avecResultats ->
                    _communesAvecResultats.value = avecResultats
                    // Fallback : si getCommunesFlow n'a pas fourni de liste, la construire
                    // directement depuis les résultats agrégés.
                    if (allCommunes.isEmpty() && avecResultats.isNotEmpty()) {
                        allCommunes += avecResultats
                        _communes.value = allCommunes.toList().sorted()
                        hasError = false
                        _communesError.value = null
                    }
                }
                if (_selectedDepartement.value == departement && !hasError && allCommunes.isEmpty()) {
                    // Message selon le tour sélectionné
                    val tourMsg = if (_selectedTour.value == 2) "au second tour" else "pour ce département"
                    _communesError.value = "Aucune commune trouvée $tourMsg."
                }
            }
            } finally {
                // Ce département doit arrêter son spinner. Si l'utilisateur a déjà changé de
                // département, l'annulation de ce job ne déclenche pas le reset du nouveau
                // département en cours de chargement.
                if (_selectedDepartement.value == departement) {
                    _isLoadingCommunes.value = false
                }
            }
        }
    }

    /** Vérifie si une commune a des résultats agrégés.
     *  Teste d'abord la correspondance exacte, puis le premier mot de la commune
     *  (au moins 3 caractères) quand le nom en contient plusieurs. */
    fun communeHasResultats(commune: String): Boolean {
        val set = _communesAvecResultats.value
        if (set.contains(commune)) return true
        val base = commune.split(" ").firstOrNull() ?: return false
        return base.length >= 3 && base != commune && set.contains(base)
    }

    fun retryCommunes() {
        _selectedDepartement.value?.let { loadCommunes(it) }
    }

    fun selectCommune(commune: String?) {
        _selectedCommune.value = commune
        val dept = _selectedDepartement.value
        // A null commune, or no selected department, clears the displayed data without touching
        // any loading flag.
        if (commune == null || dept == null) {
            _candidatures.value = emptyList()
            _resultatsCommune.value = null
            _elus.value = emptyList()
            return
        }
        loadCandidatures(dept, commune)
        loadResultats(dept, commune)
        loadElus(dept, commune)
    }

    private fun loadCandidatures(departement: String, commune: String) {
        // Only the latest selection may write its answer.
        chargementCandidaturesJob?.cancel()
        chargementCandidaturesJob = viewModelScope.launch {
            // The previous candidate list stays visible until the new result replaces it. A
            // failure keeps the old list.
            _isLoadingCandidatures.value = true
            _candidaturesError.value = null

            val result = api.getCandidaturesByCommune(_selectedTour.value, departement, commune)

            result.fold(
                onSuccess = { data ->
                    _candidatures.value = data
                    _candidaturesError.value = null
                },
                onFailure = { e ->
                    if (!_isOnline.value) {
                        retryWhenOnline { loadCandidatures(departement, commune) }
                        _candidaturesError.value = "Connexion perdue. Reprise automatique dès que possible…"
                    } else {
                        _candidaturesError.value = e.message ?: "Erreur inconnue"
                    }
                }
            )

            _isLoadingCandidatures.value = false
        }
    }

    fun retryCandidatures() {
        _selectedDepartement.value?.let { dept ->
            _selectedCommune.value?.let { commune ->
                loadCandidatures(dept, commune)
            }
        }
    }

    private fun loadStatsDepartement(dept: String) {
        chargementStatsJob = viewModelScope.launch {
            try {
                _isLoadingStats.value = true
                _statsError.value = null
                // The previous stats are cleared before the request. A response for a department
                // that is no longer selected is dropped.
                _statsDepartement.value = null
                api.getStatsByDepartementBody(_selectedTour.value, dept).fold(
                    onSuccess = { data ->
                        if (_selectedDepartement.value == dept) {
                            _statsDepartement.value = data
                            _statsError.value = null
                        }
                    },
                    onFailure = { e ->
                        if (_selectedDepartement.value == dept) {
                            if (!_isOnline.value) {
                                retryWhenOnline { loadStatsDepartement(dept) }
                                _statsError.value = "Connexion perdue. Reprise automatique dès que possible…"
                            } else {
                                _statsError.value = e.message ?: "Erreur inconnue"
                            }
                        }
                    }
                )
            } finally {
                if (_selectedDepartement.value == dept) {
                    _isLoadingStats.value = false
                }
            }
        }
    }

    fun retryStats() {
        _selectedDepartement.value?.let { loadStatsDepartement(it) }
    }

    /**
     * This is public and sets the department directly, without loading its communes.
     * retryResultats reuses both stored values.
     */
    fun loadResultats(dept: String, commune: String) {
        // Mémoriser la sélection du département/commune pour le chargement des résultats
        // (utilisée par retryResultats).
        _selectedDepartement.value = dept
        _selectedCommuneResultats.value = commune
        // The flags are set before the launch, so observers see the loading state immediately.
        _isLoadingResultats.value = true
        _resultatsCommune.value = null
        _resultatsError.value = null

        chargementResultatsJob?.cancel()
        chargementResultatsJob = viewModelScope.launch {
            val result = api.getResultatsAgregesByCommune(dept, commune, _selectedTour.value)
            result.fold(
                onSuccess = { data ->
                    _resultatsCommune.value = data
                    _resultatsError.value = null
                },
                onFailure = { e ->
                    if (!_isOnline.value) {
                        retryWhenOnline { loadResultats(dept, commune) }
                        _resultatsError.value = "Connexion perdue. Reprise automatique dès que possible…"
                    } else {
                        _resultatsError.value = e.message ?: "Erreur inconnue"
                    }
                }
            )
            _isLoadingResultats.value = false
        }
    }

    private fun loadElus(dept: String, commune: String) {
        chargementElusJob?.cancel()
        chargementElusJob = viewModelScope.launch {
            _isLoadingElus.value = true
            _elusError.value = null
            _elus.value = emptyList()

            val result = api.getElusByCommuneBody(_selectedTour.value, dept, commune)
            result.fold(
                onSuccess = { data ->
                    _elus.value = data
                    _elusError.value = null
                },
                onFailure = { e ->
                    if (!_isOnline.value) {
                        retryWhenOnline { loadElus(dept, commune) }
                        _elusError.value = "Connexion perdue. Reprise automatique dès que possible…"
                    }
                    // En ligne, les erreurs sont ignorées silencieusement
                }
            )

            _isLoadingElus.value = false
        }
    }

    fun retryResultats() {
        _selectedDepartement.value?.let { dept ->
            _selectedCommuneResultats.value?.let { commune ->
                loadResultats(dept, commune)
            }
        }
    }

    fun updateSearchQuery(query: String) {
        _searchQuery.value = query
        // Annuler la recherche précédente si elle est encore en attente de debounce.
        searchJob?.cancel()
        // Reset l'erreur : chaque recherche (re)essayée repart d'un état propre.
        _searchError.value = null

        // Example: "a" clears the results immediately and sends no request. "ab" triggers a search
        // once typing pauses for 300 ms.
        if (query.length < 2) {
            _searchResults.value = emptyList()
            return
        }
        searchJob = viewModelScope.launch {
            // This is a 300 ms debounce. A keystroke within that time cancels the job, and the
            // check below also drops the search if the query changed meanwhile.
            delay(300) // Laisser l'utilisateur finir de taper avant de lancer la recherche
            if (_searchQuery.value != query) return@launch
            _isSearching.value = true

            try {
                val result = api.searchCandidatures(_selectedTour.value, query)
                result.fold(
                    onSuccess = { data ->
                        if (_searchQuery.value == query) {
                            _searchResults.value = data
                        }
                    },
                    onFailure = { e ->
                        if (_searchQuery.value == query) {
                            if (!_isOnline.value) {
                                // Replaying updateSearchQuery sets the stored query back to this
                                // value and runs it again after the debounce.
                                retryWhenOnline { updateSearchQuery(query) }
                                _searchError.value = "Connexion perdue. Reprise automatique dès que possible…"
                            } else {
                                _searchError.value = e.message ?: "Erreur inconnue"
                            }
                        }
                    }
                )
            } finally {
                // Arrêter le spinner dans tous les cas (succès, échec ou annulation).
                _isSearching.value = false
            }
        }
    }

    fun retrySearch() {
        val query = _searchQuery.value
        // Below 2 characters there is nothing to retry, since updateSearchQuery would only clear
        // the results.
        if (query.length >= 2) {
            updateSearchQuery(query)
        }
    }

    /**
     * Vide le cache de l'API en arrière-plan quand le système signale une pression mémoire.
     */
    fun onMemoryLow() {
        viewModelScope.launch {
            api.clearCache()
        }
    }

    /**
     * This clears only these five errors. The results, elus and comparison errors keep their
     * messages.
     */
    fun clearError() {
        _error.value = null
        _communesError.value = null
        _candidaturesError.value = null
        _searchError.value = null
        _statsError.value = null
    }

    /**
     * Charge les données d'analyse pour un département :
     * - Échantillon de candidatures
     * - Statistiques agrégées du département
     * - Répartition des nuances (au second tour, si l'échantillon est vide ou en échec)
     */
    fun loadAnalyseData(dept: String) {
        _selectedDepartement.value = dept
        _selectedCommune.value = null
        _isLoadingCandidatures.value = true
        _isLoadingStats.value = true
        _isLoadingRepartition.value = true
        _candidatures.value = emptyList()
        _candidaturesError.value = null
        _statsDepartement.value = null
        _statsError.value = null
        _repartitionNuances.value = null
        chargementAnalyseJob?.cancel()
        chargementAnalyseJob = viewModelScope.launch {
            // Échantillon de candidatures
            api.getAnalyseSample(_selectedTour.value, dept).fold(
                onSuccess = { data ->
                    _candidatures.value = data
                    _candidaturesError.value = null
                    if (data.isEmpty() && _selectedTour.value == 2) {
                        // Nuance breakdown is fetched only in tour 2, and only when the sample is
                        // empty or failed. In every other case its spinner is switched off.
                        loadRepartitionNuances(dept)
                    } else {
                        _isLoadingRepartition.value = false
                    }
                },
                onFailure = { e ->
                    // Échec de l'échantillon — l'erreur s'affiche dans l'UI
                    if (!_isOnline.value) {
                        // The offline retry replays the whole analysis, including another stats
                        // request.
                        retryWhenOnline { loadAnalyseData(dept) }
                        _candidaturesError.value = "Connexion perdue. Reprise automatique dès que possible…"
                    } else {
                        _candidaturesError.value = e.message ?: "Erreur inconnue"
                    }
                    if (_selectedTour.value == 2) {
                        loadRepartitionNuances(dept)
                    } else {
                        _isLoadingRepartition.value = false
                    }
                }
            )
            _isLoadingCandidatures.value = false
        }
        // Stats agrégées du département
        loadStatsDepartement(dept)
    }

    private fun loadRepartitionNuances(dept: String) {
        viewModelScope.launch {
            api.getRepartitionNuancesByDepartementBody(_selectedTour.value, dept).fold(
                onSuccess = { data -> _repartitionNuances.value = data },
                onFailure = { /* échoué silencieusement */ }
            )
            _isLoadingRepartition.value = false
        }
    }

    /** Efface la notification de mise à jour du dataset après que l'utilisateur l'a lue */
    fun clearDatasetUpdateInfo() {
        _datasetUpdateInfo.value = null
    }

    // État du comparateur inter-communes
    private val _comparateurCommunes1 = MutableStateFlow<List<String>>(emptyList())
    val comparateurCommunes1: StateFlow<List<String>> = _comparateurCommunes1.asStateFlow()

    private val _comparateurCommunes2 = MutableStateFlow<List<String>>(emptyList())
    val comparateurCommunes2: StateFlow<List<String>> = _comparateurCommunes2.asStateFlow()

    private val _compareResult1 = MutableStateFlow<ResultatCommune?>(null)
    val compareResult1: StateFlow<ResultatCommune?> = _compareResult1.asStateFlow()

    private val _compareResult2 = MutableStateFlow<ResultatCommune?>(null)
    val compareResult2: StateFlow<ResultatCommune?> = _compareResult2.asStateFlow()

    private val _isLoadingCompare = MutableStateFlow(false)
    val isLoadingCompare: StateFlow<Boolean> = _isLoadingCompare.asStateFlow()

    private val _compareError = MutableStateFlow<String?>(null)
    val compareError: StateFlow<String?> = _compareError.asStateFlow()

    /**
     * Kotlin runs property initializers and init blocks in source order, so this block must stay
     * below every property it reaches (retryQueue, _isLiveStatsLoaded, the comparator flows).
     * Moved higher, those would still be null when loadInitialData and the collectors first touch
     * them.
     */
    init {
        loadInitialData()
        // Vérifier les mises à jour du dataset au lancement et toutes les 15 minutes.
        checkDatasetUpdates()
        viewModelScope.launch {
            while (true) {
                // 15 × 60 × 1000 = 900,000 ms. The loop ends only when viewModelScope is
                // cancelled.
                delay(15 * 60 * 1000L)  // 15 minutes
                checkDatasetUpdates()
            }
        }
        // Surveiller la connectivité réseau et déclencher le rafraîchissement
        // automatique dès qu'une connexion est rétablie.
        viewModelScope.launch {
            NetworkMonitor.observe(getApplication<Application>()).collect { online ->
                val wasOffline = !_isOnline.value
                _isOnline.value = online
                if (online) {
                    // Drainer la file d'attente — chaque fonction retentera exactement
                    // l'opération qui était en cours quand la connexion a été perdue.
                    if (wasOffline) {
                        // Take a snapshot and clear before running anything. The replayed
                        // operations may call retryWhenOnline again and add to retryQueue, which
                        // must not change while it is being iterated.
                        val pending = retryQueue.toList()
                        retryQueue.clear()
                        pending.forEach { op -> op() }
                    }
                    // Revérifier les mises à jour quand l'appareil revient en ligne
                    checkDatasetUpdates()
                    // Relancer les stats globales si elles n'ont pas encore été chargées
                    if (!_isLiveStatsLoaded.value) {
                        loadLiveStats()
                    }
                } else {
                    // Annuler les chargements en cours : ils dépendent d'un réseau
                    // qui n'est plus disponible. Les stats annulées reprennent au retour du réseau.
                    if (chargementStatsJob?.isActive == true) _selectedDepartement.value?.let { dept ->
                        retryWhenOnline { loadStatsDepartement(dept) }
                        _statsError.value = "Connexion perdue. Reprise automatique dès que possible…"
                    }
                    chargementCommunesJob?.cancel()
                    chargementStatsJob?.cancel()
                }
            }
        }
    }

    /**
     * Charge la liste des communes du département [dept] pour la section n° [index] (1 ou 2)
     * du comparateur, en annulant le chargement précédent de cette section.
     */
    fun loadComparateurCommunes(index: Int, dept: String) {
        // Any index other than 1 selects section 2.
        val state = if (index == 1) _comparateurCommunes1 else _comparateurCommunes2
        val jobPrecedent = if (index == 1) chargementComparateur1 else chargementComparateur2
        jobPrecedent?.cancel()
        val job = viewModelScope.launch {
            loadComparateurCommunesJob(state, this@MainViewModel, dept)
                    // Retirer les valeurs vides ou purement numériques
                    state.value = state.value.filter { it.isNotEmpty() && !it.all { c -> c.isDigit() } }.sorted()
        }
        // The new job is stored after launch so that the next call or clearComparateurCommunes
        // cancels this one.
        if (index == 1) chargementComparateur1 = job else chargementComparateur2 = job
    }

    /**
     * Effacer la liste de communes du comparateur pour l'onglet [index] (1 ou 2)
     * et annuler son chargement en cours.
     */
    fun clearComparateurCommunes(index: Int) {
        if (index == 1) {
            _comparateurCommunes1.value = emptyList()
            chargementComparateur1?.cancel()
        } else {
            _comparateurCommunes2.value = emptyList()
            chargementComparateur2?.cancel()
        }
    }

    /**
     * Charge les résultats agrégés du tour sélectionné pour deux communes à comparer.
     */
    fun loadCompareResults(dept1: String, commune1: String, dept2: String, commune2: String) {
        chargementCompareJob?.cancel()
        chargementCompareJob = viewModelScope.launch {
            _isLoadingCompare.value = true
            _compareError.value = null
            _compareResult1.value = null
            _compareResult2.value = null
            try {
                val r1 = api.getResultatsAgregesByCommune(dept1, commune1, _selectedTour.value)
                // The second request starts only after the first completes. Both results are
                // applied even if one side failed.
                val r2 = api.getResultatsAgregesByCommune(dept2, commune2, _selectedTour.value)
                r1.onSuccess { _compareResult1.value = it }
                   .onFailure { e ->
                        if (!_isOnline.value) {
                            // Each failing side queues its own retry, so two offline failures
                            // replay the comparison twice on reconnect.
                            retryWhenOnline { loadCompareResults(dept1, commune1, dept2, commune2) }
                            _compareError.value = "Connexion perdue. Reprise automatique dès que possible…"
                        } else {
                            _compareError.value = "Commune 1 : ${e.message}"
                        }
                    }
                r2.onSuccess { _compareResult2.value = it }
                   .onFailure { e ->
                        if (!_isOnline.value) {
                            retryWhenOnline { loadCompareResults(dept1, commune1, dept2, commune2) }
                            _compareError.value = "Connexion perdue. Reprise automatique dès que possible…"
                        } else {
                            val prev = _compareError.value
                            // Errors from both sides are combined, for example "Commune 1 : x"
                            // then "Commune 2 : y" on the next line.
                            _compareError.value = if (prev == null) "Commune 2 : ${e.message}"
                                                  else "$prev\nCommune 2 : ${e.message}"
                        }
                    }
            } catch (e: Exception) {
                // A newer comparison cancelled this one: it reports nothing.
                if (e is CancellationException) throw e
                if (!_isOnline.value) {
                    retryWhenOnline { loadCompareResults(dept1, commune1, dept2, commune2) }
                    _compareError.value = "Connexion perdue. Reprise automatique dès que possible…"
                } else {
                    _compareError.value = e.message ?: "Erreur lors de la comparaison"
                }
            }
            _isLoadingCompare.value = false
        }
    }

    fun clearCompareResults() {
        _compareResult1.value = null
        _compareResult2.value = null
        _compareError.value = null
    }

    /**
     * Charge les résultats T1 ET T2 pour une même commune côte à côte (comparateur inter-temporel).
     * Déclenche deux requêtes successives (tour 1 puis tour 2).
     */
    fun loadCompareT1T2(dept: String, commune: String) {
        chargementCompareJob?.cancel()
        chargementCompareJob = viewModelScope.launch {
            _isLoadingCompare.value = true
            _compareError.value = null
            _compareResult1.value = null
            _compareResult2.value = null
            try {
                // The tours here are fixed at 1 and 2, independent of _selectedTour. Result 1
                // always holds tour 1.
                val r1 = api.getResultatsAgregesByCommune(dept, commune, 1)
                val r2 = api.getResultatsAgregesByCommune(dept, commune, 2)
                r1.onSuccess { _compareResult1.value = it }
                   .onFailure { e ->
                        if (!_isOnline.value) {
                            retryWhenOnline { loadCompareT1T2(dept, commune) }
                            _compareError.value = "Connexion perdue. Reprise automatique dès que possible…"
                        } else {
                            _compareError.value = "Tour 1 : ${e.message}"
                        }
                    }
                r2.onSuccess { _compareResult2.value = it }
                   .onFailure { e ->
                        if (!_isOnline.value) {
                            retryWhenOnline { loadCompareT1T2(dept, commune) }
                            _compareError.value = "Connexion perdue. Reprise automatique dès que possible…"
                        } else {
                            val prev = _compareError.value
                            _compareError.value = if (prev == null) "Tour 2 : ${e.message}"
                                                  else "$prev\nTour 2 : ${e.message}"
                        }
                    }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                if (!_isOnline.value) {
                    retryWhenOnline { loadCompareT1T2(dept, commune) }
                    _compareError.value = "Connexion perdue. Reprise automatique dès que possible…"
                } else {
                    _compareError.value = e.message ?: "Erreur lors de la comparaison"
                }
            }
            _isLoadingCompare.value = false
        }
    }

    private fun checkDatasetUpdates() {
        viewModelScope.launch {
            try {
                val info = DatasetChecker.checkForUpdates()
                if (info.newResources.isNotEmpty()) {
                    val count = info.newResources.size
                    val totalNouvellesLignes = info.newResources.sumOf { it.totalRows }
                    // Grouping follows the default locale. For example, 1234567 becomes
                    // "1,234,567" in an English locale.
                    val lignesStr = "%,d".format(totalNouvellesLignes)

                    if (info.isDataComplete) {
                        // Données du 2ème tour complètes
                        _datasetUpdateInfo.value =
                            "✅ Données T2 complètes ! $count nouveau(x) fichier(s) " +
                            "trouvé(s) ($lignesStr lignes)."
                    } else {
                        // Données partielles
                        _datasetUpdateInfo.value =
                            "📦 $count nouveau(x) fichier(s) T2 intégré(s) " +
                            "($lignesStr lignes)."
                    }
                    // Recharger les données si l'utilisateur est en Tour 2 (basculement automatique)
                    if (_selectedTour.value == 2) {
                        loadInitialData()
                        _selectedDepartement.value?.let { dept ->
                            if (_selectedCommune.value == null) loadAnalyseData(dept)
                        }
                    }
                }
            } catch (e: Exception) {
                // Échec de la vérification ignoré : nouvelle tentative au prochain cycle
            }
        }
    }
}
