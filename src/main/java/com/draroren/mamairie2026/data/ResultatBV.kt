/*
 * Holds one result row, keyed by department, commune and codeBV, with its turnout counts, their
 * percentages and the per-list results.
 */
package com.draroren.mamairie2026.data

/**
 * Each percentage is stored next to its count and is not derived from it here. Data-class equality
 * compares every field, listes included.
 */
data class ResultatBV(
    val codeDepartement: String,
    val libelleDepartement: String,
    val codeCommune: String,
    val libelleCommune: String,
    val codeBV: String,
    val inscrits: Int,
    val votants: Int,
    val pctVotants: Double,
    val abstentions: Int,
    val pctAbstentions: Double,
    val exprimes: Int,
    val pctExprimesInscrits: Double,
    val pctExprimesVotants: Double,
    val blancs: Int,
    val pctBlancsInscrits: Double,
    val pctBlancsVotants: Double,
    val nuls: Int,
    val pctNulsInscrits: Double,
    val pctNulsVotants: Double,
    val listes: List<ResultatListe>
)
