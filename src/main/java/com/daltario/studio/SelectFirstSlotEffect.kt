/*
 * Selects slot 0 once when this enters the composition. All the shared tool state is handed to
 * selectSlot with index 0.
 */
package com.daltario.studio

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.daltario.studio.canvas.BrushStore
import com.daltario.studio.canvas.DrawingView
import com.daltario.studio.ui.HsvState
import com.daltario.studio.ui.ToolSlot

@Composable
internal fun selectFirstSlotEffect(
    slots: SnapshotStateList<ToolSlot>,
    brushes: BrushStore,
    hsv: HsvState,
    viewState: MutableState<DrawingView?>,
    activeSlot: MutableIntState,
    sizeV: MutableFloatState,
    eraser: MutableState<Boolean>,
    lastBrushSlot: MutableIntState
) {
    // The Unit key means this runs once per entry into the composition and is not repeated on
    // recomposition. Leaving and re-entering runs it again.
    LaunchedEffect(Unit) {
        selectSlot(slots, brushes, hsv, viewState, activeSlot, sizeV, eraser, lastBrushSlot, 0)
    }
}
