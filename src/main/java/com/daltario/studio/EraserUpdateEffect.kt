/*
 * While slot 5 is active, its brush follows the eraser picked in the library.
 */
package com.daltario.studio

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.daltario.studio.canvas.BrushStore
import com.daltario.studio.ui.ToolSlot

@Composable
internal fun eraserUpdateEffect(
    slots: SnapshotStateList<ToolSlot>,
    brushes: BrushStore,
    activeSlot: MutableIntState
) {
    // Mirror the eraser selection into slots[5] while the eraser is active.
    LaunchedEffect(brushes.eraserSelected) {
        // A pick made while another slot is active is not written here. Slot 5 keeps its old brush
        // until this key changes again.
        if (activeSlot.intValue == 5) slots[5] = slots[5].copy(brush = brushes.eraserSelected)
    }
}
