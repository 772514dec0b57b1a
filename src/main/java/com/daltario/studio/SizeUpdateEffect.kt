/*
 * Copies the current size value into whichever slot is active each time the size changes.
 */
package com.daltario.studio

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.daltario.studio.ui.ToolSlot

@Composable
internal fun sizeUpdateEffect(
    slots: SnapshotStateList<ToolSlot>,
    activeSlot: MutableIntState,
    sizeV: MutableFloatState
) {
    // Write back via indexed set so the size change recomposes the slot.
    LaunchedEffect(sizeV.floatValue) {
        // Example: with slot 3 active and sizeV at 8f, slots[3] gets sizeV 8f. This also runs once
        // on first composition.
        slots[activeSlot.intValue] = slots[activeSlot.intValue].copy(sizeV = sizeV.floatValue)
    }
}
