/*
 * Fetches the candidature total for the given tour and copies it into the view model's stats,
 * which stay null if they were null.
 */
package com.draroren.mamairie2026.viewmodel

import com.draroren.mamairie2026.util.getTotalCandidaturesCount
import kotlin.jvm.internal.Ref

internal suspend fun loadCandidaturesStat(
    model: MainViewModel,
    tourAtStart: Int,
    candidaturesOk: Ref.BooleanRef
) {
    model.api.getTotalCandidaturesCount(tourAtStart).onSuccess { candidaturesCount ->
        model._dbStats.value = model._dbStats.value?.copy(
            totalCandidatures = candidaturesCount.toLong()
        )
        // Set only on success, so the caller can tell whether this load worked.
        candidaturesOk.element = true
    }
}
