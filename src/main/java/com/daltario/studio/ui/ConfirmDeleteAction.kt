/*
 * Puts a prompt naming the brush, together with a delete action, into confirm. Nothing is deleted
 * until something runs that action.
 */
package com.daltario.studio.ui

import androidx.compose.runtime.MutableState
import com.daltario.studio.canvas.Brush
import com.daltario.studio.canvas.BrushStore

// Asks for confirmation before the brush is deleted.
private class ConfirmDeleteAction(
    private val brush: Brush,
    private val store: BrushStore,
    private val confirm: MutableState<Pair<String, () -> Unit>?>,
) : () -> Unit {
    override fun invoke() {
        confirm.value = "\"${brush.name}\" fırçası silinsin mi?" to DeleteBrushAction(store, brush)
    }
}
