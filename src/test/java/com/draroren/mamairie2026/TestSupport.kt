package com.draroren.mamairie2026

import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import org.robolectric.Shadows.shadowOf

/**
 * Waits until [cond] holds. Under Robolectric's paused looper, Compose's waitUntil does not run the
 * coroutine hops back to the main thread by itself: the main looper is idled on every poll.
 */
fun AndroidComposeTestRule<*, *>.waitFor(timeoutMs: Long = 20_000, cond: () -> Boolean) =
    waitUntil(timeoutMs) { shadowOf(Looper.getMainLooper()).idle(); cond() }
