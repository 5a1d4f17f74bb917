package com.draroren.mamairie2026.util

object ApiConfig {

    // The JVM system property mamairie.tabular.api points the app at another server (tests, start command).
    val TABULAR_API_BASE: String
        get() = System.getProperty("mamairie.tabular.api") ?: "https://tabular-api.data.gouv.fr/api"

    // Resources T1
    const val RESOURCE_CANDIDATURES_T1   = "b929c2a4-18ec-4e8b-bc37-2ff346a867cd"
    const val RESOURCE_RESULTATS_T1      = "1428132c-ad5e-437e-a928-7c2a254e40eb"

    // Resources T2 hors PLM
    const val RESOURCE_CANDIDATURES_T2_METRO = "29aa24e0-647d-450e-b09e-4f2a2a085642"
    const val RESOURCE_RESULTATS_T2          = "6ff67a28-01bf-459e-beca-dd7aa8132dc1"
    const val RESOURCE_RESULTATS_T2_BV       = "ac97f1d2-64b3-453e-90e6-485913aabd04"

    // Resources PLM (Paris, Lyon, Marseille)
    const val RESOURCE_CANDIDATURES_T2_PLM = "70ec1c11-3645-4583-9b44-d931d0968072"
    const val RESOURCE_RESULTATS_T2_PLM    = "966a28fb-8de6-4a6d-a32f-5595388e7a76"
    const val RESOURCE_RESULTATS_T2_PLM_BV = "46dd2684-8c2c-4942-a8e8-9e4e3e5a1c7a"

    // Resource Polynésie
    const val RESOURCE_ELUS_POLYNESIE = "a16f9b4b-0c54-4a6d-a290-06e431fe5d7c"

    // Élus des élections municipales 2026 — compilation France entière
    const val RESOURCE_ELUS_FRANCE = "ddd5a822-0cb1-4ebd-9da3-193411ab4d30"

    const val RESOURCE_ELUS_PLM = "879a6c8e-2a59-419a-8e86-587e635f02d7"

    // Candidatures T2 connues : Métropole + PLM
    val KNOWN_T2_RESOURCE_IDS = listOf(
        RESOURCE_CANDIDATURES_T2_METRO,
        RESOURCE_CANDIDATURES_T2_PLM
    )

    /** Resources supplémentaires découvertes dynamiquement (ex: Polynésie T2) */
    private val dynamicT2Resources = mutableListOf<String>()

    /** Ajoute un resource_id T2 découvert automatiquement */
    fun addDynamicT2Resource(rid: String) {
        // The lock makes the check and the add one step, so the same id reported twice, even
        // concurrently, is stored once.
        synchronized(dynamicT2Resources) {
            if (!dynamicT2Resources.contains(rid)) dynamicT2Resources.add(rid)
        }
    }

    val hasDynamicT2Resources: Boolean get() = dynamicT2Resources.isNotEmpty()

    /**
     * Retourne tous les resource_ids à interroger pour les candidatures.
     * En T2 : Métropole + PLM + toutes les resources dynamiques (Polynésie…).
     */
    fun getCandidaturesResourceIds(tour: Int): List<String> = when (tour) {
        // toList() hands out a copy. In tour 2 the order is Métropole, PLM, then dynamic ids, so
        // one added id gives three ids. Any other tour value gives only the T1 id.
        2    -> listOf(RESOURCE_CANDIDATURES_T2_METRO, RESOURCE_CANDIDATURES_T2_PLM) + synchronized(dynamicT2Resources) { dynamicT2Resources.toList() }
        else -> listOf(RESOURCE_CANDIDATURES_T1)
    }

    /**
     * Every tour other than 2, including 0 or 3, gets the T1 results resource.
     */
    fun getResultatsResourceId(tour: Int, dept: String? = null): String = when (tour) {
        1    -> RESOURCE_RESULTATS_T1
        2    -> RESOURCE_RESULTATS_T2
        else -> RESOURCE_RESULTATS_T1
    }

    /**
     * There is no separate T1 polling-station resource. For tour 1 this returns the same id as
     * getResultatsResourceId(1).
     */
    fun getResultatsBVResourceId(tour: Int, dept: String? = null): String = when (tour) {
        1    -> RESOURCE_RESULTATS_T1
        2    -> RESOURCE_RESULTATS_T2_BV
        else -> RESOURCE_RESULTATS_T1
    }

    /** Resource élus France entière */
    fun getElusResourceId(tour: Int, dept: String? = null): String =
        RESOURCE_ELUS_FRANCE

    /**
     * Départements disponibles pour le filtre local.
     */
    val DEPARTEMENTS_T1 = listOf(
        "Ain","Aisne","Allier","Alpes-de-Haute-Provence",
        "Alpes-Maritimes","Ardèche","Ardennes","Ariège","Aube","Aude",
        "Aveyron","Bas-Rhin","Bouches-du-Rhône","Calvados","Cantal","Charente",
        "Charente-Maritime","Cher","Corrèze","Corse-du-Sud","Côte-d'Or",
        "Côtes-d'Armor","Creuse","Deux-Sèvres","Dordogne","Doubs",
        "Drôme","Essonne","Eure","Eure-et-Loir","Finistère",
        "Gard","Gers","Gironde","Guadeloupe","Guyane",
        "Haute-Corse","Haute-Garonne","Haute-Loire","Haute-Marne","Hautes-Alpes",
        "Haute-Saône","Haute-Savoie","Hautes-Pyrénées","Haute-Vienne",
        "Haut-Rhin","Hauts-de-Seine","Hérault","Ille-et-Vilaine","Indre",
        "Indre-et-Loire","Isère","Jura","La Réunion","Landes","Loir-et-Cher","Loire",
        "Loire-Atlantique","Loiret","Lot","Lot-et-Garonne","Lozère",
        "Maine-et-Loire","Manche","Marne","Martinique","Mayenne","Mayotte","Meurthe-et-Moselle",
        "Meuse","Métropole de Lyon","Morbihan","Moselle","Nièvre","Nord","Oise","Orne",
        "Paris","Pas-de-Calais","Puy-de-Dôme","Pyrénées-Atlantiques",
        "Pyrénées-Orientales","Rhône","Saône-et-Loire","Sarthe","Savoie",
        "Seine-et-Marne","Seine-Maritime","Seine-Saint-Denis","Somme","Tarn",
        "Tarn-et-Garonne","Territoire de Belfort","Val-de-Marne","Val-d'Oise",
        "Var","Vaucluse","Vendée","Vienne","Vosges","Yonne","Yvelines"
    )

    /** Même liste de départements quel que soit le tour */
    fun getDepartements(tour: Int): List<String> = DEPARTEMENTS_T1

    /** Statistiques par tour */
    data class TourStats(val totalCandidatures: Long, val totalCommunes: Long)
    /**
     * The map is keyed by tour number, so a tour other than 1 or 2 looks up to null.
     */
    val STATS = mapOf(
        1 to TourStats(888_079, 34_955),
        2 to TourStats(3_198, 0)
    )
}
