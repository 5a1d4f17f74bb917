/*
 * Plain value holder for two averages and two totals, defaulting to zero.
 */
package com.draroren.mamairie2026.util

data class StatsGenerales(
    val abstentionMoyenne: Double = 0.0,
    val participationMoyenne: Double = 0.0,
    val totalBlancs: Int = 0,
    val totalNuls: Int = 0
)
