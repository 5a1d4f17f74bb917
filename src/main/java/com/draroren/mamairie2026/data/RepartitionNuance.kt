/*
 * Pairs one nuance with its vote total, its share of expressed votes and its commune count.
 */
package com.draroren.mamairie2026.data

data class RepartitionNuance(
    val nuance: String,
    val totalVoix: Long,
    val pctVoixExprimes: Double,
    val nbCommunes: Int
)
