/*
 * A key function that maps every item to null.
 */
package com.daltario.studio.ui

private object LayersPanelNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
