/*
 * Bundles department-wide vote and commune totals with one entry per nuance.
 */
package com.draroren.mamairie2026.data

data class RepartitionNuancesDepartement(
    val totalVoixExprimes: Long,
    val totalCommunes: Int,
    val nuances: List<RepartitionNuance>
)
