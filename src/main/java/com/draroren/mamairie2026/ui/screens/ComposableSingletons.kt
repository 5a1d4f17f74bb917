/*
 * Holds three reusable composable lambdas in one object, a search icon, a small "Tête" label and a
 * search prompt text, so callers can pass the same instances as content slots.
 */
package com.draroren.mamairie2026.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletons {
    @JvmField
    internal var searchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = "Rechercher"
        )
    }

    /**
     * Uses the theme's onPrimary colour, which contrasts with the primary colour, plus 8dp and 2dp
     * padding around the text.
     */
    @JvmField
    internal var teteBadgeText: @Composable () -> Unit = {
        Text(
            text = "T\u00eate",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onPrimary,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp)
        )
    }

    /**
     * No style or colour is set, so the text takes whatever text style its caller provides.
     */
    @JvmField
    internal var searchPlaceholder: @Composable () -> Unit = {
        Text(text = "Rechercher un candidat, une liste...")
    }
}
