package com.draroren.mamairie2026.viewmodel

import com.draroren.mamairie2026.util.getCommunesAvecResultats
import com.draroren.mamairie2026.util.getCommunesFlow
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow

internal suspend fun loadComparateurCommunesJob(
    target: MutableStateFlow<List<String>>,
    model: MainViewModel,
    dept: String
) {
    // Cleared first so the previous department's list is not shown while loading.
    target.value = emptyList()
    val allCommunes = mutableListOf<String>()

    try {
        model.api.getCommunesFlow(model._selectedTour.value, dept).collect(ComparateurBatchCollector(allCommunes, target))
    } catch (e: Exception) {
        // A cancelled job (another department picked) stops here and writes nothing more.
        if (e is CancellationException) throw e
        // Streaming failed; fall back to the results endpoint below if nothing arrived
    }

    // Partial batches from a failed stream are kept; the fallback runs only when nothing arrived.
    if (allCommunes.isNotEmpty()) {
        target.value = allCommunes.sorted()
    } else {
        // If this also fails, the target stays empty.
        model.api.getCommunesAvecResultats(model._selectedTour.value, dept).onSuccess {
            target.value = it.toList().sorted()
        }
    }
}
