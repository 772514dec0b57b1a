/*
 * Turns a key function on names into one on positions.
 */
package com.daltario.studio.ui

private class PrimaryItemKey(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(idx: Int): Any = key(items[idx])
}
