/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.draroren.mamairie2026.ui.screens

object ExplorerNullContentType : (Any?) -> Nothing? {
    override operator fun invoke(it: Any?): Nothing? {
        return null
    }
}
