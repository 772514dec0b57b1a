package com.daltario.studio.ui

/**
 * Content-type function for [androidx.compose.foundation.lazy] lists: maps an index
 * to the content type of the item at that index.
 */
private class ContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be within items. Null content types are allowed.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
