/*
 * Orders aggregated list results by total votes, highest first; any argument that is not a
 * ResultatListeAgrege throws ClassCastException.
 */
package com.draroren.mamairie2026.util

import com.draroren.mamairie2026.data.ResultatListeAgrege
import kotlin.comparisons.compareValues

// Tri décroissant sur le total des voix
private class AgregerResultatsComparator : Comparator<Any> {
        override fun compare(a: Any, b: Any): Int {
            val aVal = (a as ResultatListeAgrege).totalVoix
            val bVal = (b as ResultatListeAgrege).totalVoix
            // The arguments are swapped so larger totals come first, e.g. 300 sorts before 120.
            return compareValues(bVal, aVal)
        }
    }
