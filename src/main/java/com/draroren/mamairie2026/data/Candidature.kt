/*
 * Holds one record as seventeen String properties, each defaulting to an empty string.
 */
package com.draroren.mamairie2026.data

/**
 * Since every parameter has a default, an instance can be built with no arguments. Number-like
 * values such as ordre stay text, so comparing them compares characters: "10" sorts before "2".
 */
data class Candidature(
    val codeDepartement: String = "",
    val departement: String = "",
    val codeCirconscription: String = "",
    val circonscription: String = "",
    val numeroPanneau: String = "",
    val libelleAbregeListe: String = "",
    val libelleListe: String = "",
    val codeNuanceListe: String = "",
    val nuanceListe: String = "",
    val teteListe: String = "",
    val ordre: String = "",
    val sexe: String = "",
    val nom: String = "",
    val prenom: String = "",
    val nationalite: String = "",
    val codePersonnalite: String = "",
    val cc: String = ""
)
