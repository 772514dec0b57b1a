package com.daltario.studio.ui

/**
 * Bir liste dizinini o dizindeki öğenin anahtarına çevirir.
 */
private class LayersPanelItemKey(val key: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    /**
     * The index must lie within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
