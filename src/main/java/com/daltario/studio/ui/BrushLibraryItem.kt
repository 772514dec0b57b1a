/*
 * Renders one lazy-list brush row: invoke looks up the brush at index and hands BrushRow a
 * selected flag, a remembered pick callback and, for imported brushes only, a delete callback that
 * just puts the brush into confirm.
 */
package com.daltario.studio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.daltario.studio.canvas.Brush
import com.daltario.studio.canvas.BrushStore

class BrushLibraryItem(
    private val items: List<Brush>,
    private val store: BrushStore,
    private val current: Brush,
    private val imported: Boolean,
    private val eraserMode: Boolean,
    private val onPicked: () -> Unit,
    private val confirm: MutableState<Brush?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val b = items[index]
        val sel = b.id == current.id
        // Silme yalnızca içe aktarılmış fırçalarda sunulur; önce onay istenir.
        val delete = if (imported) {
            remember(b, store) { { confirm.value = b } }
        } else null
        val pick = remember(eraserMode, store, b, onPicked) {
            {
                // Selection is applied before onPicked runs, so the callback sees the store
                // already holding the new brush.
                store.select(b, eraserMode)
                onPicked()
            }
        }
        BrushRow(store, b, sel, delete, pick)
    }
}
