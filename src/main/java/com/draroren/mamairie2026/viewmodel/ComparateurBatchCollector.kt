/*
 * Appends each batch to the caller's list and publishes the sorted whole to the target flow.
 */
package com.draroren.mamairie2026.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow

class ComparateurBatchCollector(
        private val allCommunes: MutableList<String>,
        private val target: MutableStateFlow<List<String>>
    ) : FlowCollector<List<String>> {
        override suspend fun emit(batch: List<String>) {
            // The caller reads this list afterwards to tell whether any batch arrived.
            allCommunes.addAll(batch)
            target.value = allCommunes.sorted()
        }
    }
