package com.draroren.mamairie2026.ui.screens

import java.util.Comparator

// Comparateur pour trier une map par valeur décroissante
class DescendingByValueComparator : Comparator<Any> {
    @Suppress("UNCHECKED_CAST")
    override fun compare(a: Any, b: Any): Int {
        // b is passed before a, so higher values sort first; a non-entry argument throws
        // ClassCastException.
        return compareValues(
            (b as Map.Entry<String, Int>).value,
            (a as Map.Entry<String, Int>).value
        )
    }
}
