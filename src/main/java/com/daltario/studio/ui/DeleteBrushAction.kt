/*
 * When invoked, removes the captured brush from the store using its id.
 */
package com.daltario.studio.ui

import com.daltario.studio.canvas.Brush
import com.daltario.studio.canvas.BrushStore

internal class DeleteBrushAction(
    private val store: BrushStore,
    private val brush: Brush,
) : () -> Unit {
    override fun invoke() {
        store.deleteBrush(brush.id)
    }
}
