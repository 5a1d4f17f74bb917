package com.draroren.mamairie2026.data

// Résultats agrégés par commune
data class ResultatCommune(
    val libelleCommune: String,
    val nbBV: Int,
    val inscrits: Int,
    val votants: Int,
    val abstentions: Int,
    val exprimes: Int,
    val blancs: Int,
    val nuls: Int,
    val pctParticipation: Double,
    val pctAbstention: Double,
    val listes: List<ResultatListeAgrege>
)
