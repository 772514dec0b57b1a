package com.daltario.studio.ui

/**
 * Item-key function for [androidx.compose.foundation.lazy] lists: maps an index
 * to the key of the item at that index.
 */
private class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The index must be within items, and the key must not be null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
