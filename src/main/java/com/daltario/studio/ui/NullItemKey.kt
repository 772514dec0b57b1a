package com.daltario.studio.ui

/**
 * Item function for [androidx.compose.foundation.lazy] lists that yields `null` for every item.
 */
private object NullItemKey : (Any?) -> Any? {
    /**
     * Every item gets the same null, so no item is told apart.
     */
    override fun invoke(item: Any?): Any? = null
}
