/*
 * Maps a lazy-list index to the content type that contentType gives for items[index].
 */
package com.draroren.mamairie2026.ui.screens

class ExplorerItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
