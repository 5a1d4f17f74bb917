package com.draroren.mamairie2026.ui.screens

/**
 * Private, so it is visible only inside this file.
 */
private enum class CompareMode {
    DEUX_COMMUNES,
    T1_T2
}
