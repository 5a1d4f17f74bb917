package com.draroren.mamairie2026.ui.screens

/**
 * Internal, so the Comparateur screen can hold it.
 */
internal enum class CompareMode {
    DEUX_COMMUNES,
    T1_T2
}
