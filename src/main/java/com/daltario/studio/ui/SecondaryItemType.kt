/*
 * Maps a list position to the content type of the name there.
 */
package com.daltario.studio.ui

private class SecondaryItemType(
    private val contentType: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(idx: Int): Any = contentType(items[idx])
}
