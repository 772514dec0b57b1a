package com.daltario.studio.ui

/**
 * Bir liste dizinini o dizindeki öğenin içerik türüne çevirir.
 */
private class LayersPanelItemContentType(val contentType: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    /**
     * The index must lie within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
