/*
 * Appends each streamed batch of commune names to a shared list and republishes the whole list to
 * the view model.
 */
package com.draroren.mamairie2026.viewmodel

import kotlinx.coroutines.flow.FlowCollector

class CommunesBatchCollector(
        private val allCommunes: MutableList<String>,
        private val model: MainViewModel
    ) : FlowCollector<List<String>> {
        override suspend fun emit(batch: List<String>) {
            allCommunes.addAll(batch)
            // A new sorted copy is made on every batch, so the published list stays alphabetical.
            model._communes.value = allCommunes.sorted()
        }
    }
