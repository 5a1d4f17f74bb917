/*
 * Holds one record of text fields plus an Int count and a Boolean flag, defaulting to empty
 * strings, 0 and false.
 */
package com.draroren.mamairie2026.data

/**
 * Dates and codes are kept as plain Strings, so nothing here parses or checks dateNaissance.
 */
data class Elu(
    val nom: String = "",
    val prenom: String = "",
    val sexe: String = "",
    val dateNaissance: String = "",
    val codeProfession: String = "",
    val effectifLegal: Int = 0,
    val codeDepartement: String = "",
    val codeCommune: String = "",
    val estEluEPCI: Boolean = false,
    val codeNuanceListe: String = "",
    val codePersonnalite: String = "",
    val tourElection: String = ""
)
