package com.draroren.mamairie2026.util

/**
 * Identifiants de ressources et noms de colonnes des membres historiques de TabularApiService,
 * rattachés aux identifiants d'ApiConfig et aux colonnes lues ailleurs par le code.
 */
object Constants {

    fun getMunicipalRID(tour: Int): String = ApiConfig.getCandidaturesResourceIds(tour).first()

    fun getMunicipalResultatsRID(tour: Int): String = ApiConfig.getResultatsResourceId(tour)

    const val MUNICIPAL_ELUS_RID_1 = ApiConfig.RESOURCE_ELUS_FRANCE
    const val MUNICIPAL_ELUS_RID_2 = ApiConfig.RESOURCE_ELUS_PLM

    // Listes lues par bureau de vote au premier tour (comme getResultatsByCommuneBody)
    const val MAX_CANDIDATS_BV_T1 = 13

    // Colonnes des candidatures lues par parseCandidature
    const val COLUMNS_MUNICIPAL = "Code département,Département,Code circonscription,Circonscription," +
        "Numéro de panneau,Libellé abrégé de liste,Libellé de la liste,Code nuance de liste," +
        "Nuance de liste,Tête de liste,Ordre,Sexe,Nom sur le bulletin de vote," +
        "Prénom sur le bulletin de vote,Nationalité,Code personnalité,CC"

    // Colonnes des résultats lues par parseResultatBV
    const val COL_CODE_DEPT = "Code département"
    const val COL_LIBELLE_DEPT = "Libellé département"
    const val COL_CODE_COMMUNE = "Code commune"
    const val COL_LIBELLE_COMMUNE = "Libellé commune"
    const val COL_CODE_BV = "Code BV"
    const val COL_INSCRITS_T1 = "Inscrits"
    const val COL_VOTANTS_T1 = "Votants"
    const val COL_PCT_VOTANTS_T1 = "% Votants"
    const val COL_ABSTENTIONS_T1 = "Abstentions"
    const val COL_PCT_ABSTENTIONS_T1 = "% Abstentions"
    const val COL_EXPRIMES_T1 = "Exprimés"
    const val COL_PCT_EXPRIMES_INS_T1 = "% Exprimés/inscrits"
    const val COL_PCT_EXPRIMES_VOT_T1 = "% Exprimés/votants"
    const val COL_BLANCS_T1 = "Blancs"
    const val COL_PCT_BLANCS_INS_T1 = "% Blancs/inscrits"
    const val COL_PCT_BLANCS_VOT_T1 = "% Blancs/votants"
    const val COL_NULS_T1 = "Nuls"
    const val COL_PCT_NULS_INS_T1 = "% Nuls/inscrits"
    const val COL_PCT_NULS_VOT_T1 = "% Nuls/votants"
}
