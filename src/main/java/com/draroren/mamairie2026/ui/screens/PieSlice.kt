/*
 * Holds one chart segment's label, numeric value and fill color, immutably.
 */
package com.draroren.mamairie2026.ui.screens

import androidx.compose.ui.graphics.Color

data class PieSlice(val label: String, val value: Float, val color: Color)
