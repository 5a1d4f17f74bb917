/*
 * Entry of ResultatCommune.listes, giving one list's labels, head name, total votes,
 * expressed-vote share, a Boolean elected flag and seats.
 */
package com.draroren.mamairie2026.data

data class ResultatListeAgrege(
    val libelleListe: String,
    val libelleAbregeListe: String,
    val nuanceListe: String,
    val nomTeteListe: String,
    val totalVoix: Int,
    val pctVoixExprimes: Double,
    val elu: Boolean,
    val siegesCM: Int,
    val siegesCC: Int
)
