/*
 * Records each connectivity change, and on an offline-to-online switch replays the queued retries
 * once and then refreshes the live stats.
 */
package com.draroren.mamairie2026.viewmodel

import kotlinx.coroutines.flow.FlowCollector

class OnlineStatusCollector(
        private val model: MainViewModel
    ) : FlowCollector<Boolean> {
        override suspend fun emit(online: Boolean) {
            // Read before the write below, since it needs the previous state.
            val wasOffline = !model._isOnline.value && online
            model._isOnline.value = online
            if (wasOffline) {
                if (model.retryQueue.isNotEmpty()) {
                    // Copied and cleared first, so retries queued during the replay wait for the
                    // next reconnect.
                    val list = model.retryQueue.toList()
                    model.retryQueue.clear()
                    list.forEach { it.invoke() }
                }
                model.loadLiveStats()
            }
        }
    }
