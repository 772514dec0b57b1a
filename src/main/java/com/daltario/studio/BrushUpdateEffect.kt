package com.daltario.studio

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.daltario.studio.canvas.BrushStore
import com.daltario.studio.ui.ToolSlot

@Composable
internal fun brushUpdateEffect(
    slots: SnapshotStateList<ToolSlot>,
    brushes: BrushStore,
    activeSlot: MutableIntState
) {
    // When a brush is picked in the library, the active brush slot takes it over.
    LaunchedEffect(brushes.selected) {
        // Only indices below 5 are brush slots. Slot 5 is the eraser, so a library pick while
        // erasing leaves every slot unchanged.
        if (activeSlot.intValue < 5) {
            slots[activeSlot.intValue] = slots[activeSlot.intValue].copy(brush = brushes.selected)
        }
    }
}
