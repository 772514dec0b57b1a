/*
 * When invoked, makes the brush the eraser or drawing selection, depending on eraserMode, and then
 * calls onPicked.
 */
package com.daltario.studio.ui

import com.daltario.studio.canvas.Brush
import com.daltario.studio.canvas.BrushStore

private class PickBrushAction(
    private val eraserMode: Boolean,
    private val store: BrushStore,
    private val brush: Brush,
    private val onPicked: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (eraserMode) store.eraserSelected = brush else store.selected = brush
        onPicked()
    }
}
