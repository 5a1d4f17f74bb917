/*
 * Loads the commune total for the tour into the view model's stats and reports success through the
 * caller's boolean ref.
 */
package com.draroren.mamairie2026.viewmodel

import com.draroren.mamairie2026.util.getTotalCommunesCount
import kotlin.jvm.internal.Ref

internal suspend fun loadCommunesStat(
    model: MainViewModel,
    tourAtStart: Int,
    communesOk: Ref.BooleanRef
) {
    model.api.getTotalCommunesCount(tourAtStart).onSuccess { communesCount ->
        model._dbStats.value = model._dbStats.value?.copy(
            totalCommunes = communesCount.toLong()
        )
        // Left false when the call fails.
        communesOk.element = true
    }
}
