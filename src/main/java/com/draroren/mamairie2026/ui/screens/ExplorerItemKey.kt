/*
 * Maps a lazy-list index to the value that key computes for items[index].
 */
package com.draroren.mamairie2026.ui.screens

class ExplorerItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
