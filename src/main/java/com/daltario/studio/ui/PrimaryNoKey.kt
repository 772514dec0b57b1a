/*
 * Returns null for any item, so no key is supplied.
 */
package com.daltario.studio.ui

private object PrimaryNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
