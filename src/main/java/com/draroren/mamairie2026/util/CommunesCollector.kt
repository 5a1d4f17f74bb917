package com.draroren.mamairie2026.util

import kotlinx.coroutines.flow.FlowCollector

/**
 * Ajoute chaque lot de communes reçu à l'ensemble fourni.
 */
private class CommunesCollector(
    private val communes: MutableSet<String>
) : FlowCollector<List<String>> {
    /**
     * Set union drops names already present, and the order of batches is not kept.
     */
    override suspend fun emit(value: List<String>) { communes += value }
}
