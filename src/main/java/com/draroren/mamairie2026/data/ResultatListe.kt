/*
 * Holds one list's result row: head-candidate identity, list labels, votes with their shares of
 * registered and expressed voters, a text elected value, and seat counts.
 */
package com.draroren.mamairie2026.data

data class ResultatListe(
    val numeroPanneau: String,
    val nomCandidat: String,
    val prenomCandidat: String,
    val sexeCandidat: String,
    val nuanceListe: String,
    val libelleAbregeListe: String,
    val libelleListe: String,
    val voix: Int,
    val pctVoixInscrits: Double,
    val pctVoixExprimes: Double,
    val elu: String,
    val siegesCM: Int,
    val siegesCC: Int
)
