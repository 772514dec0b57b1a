/*
 * Keeps the active tool slot's color in step with the picked color. If slot 5 (the eraser slot) is
 * active, it first switches back to the last brush slot. That brush's size is restored before the
 * color is written.
 */
package com.daltario.studio

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.daltario.studio.ui.ToolSlot

@Composable
internal fun colorSelectEffect(
    slots: SnapshotStateList<ToolSlot>,
    color: Int,
    activeSlot: MutableIntState,
    lastBrushSlot: MutableIntState,
    eraser: MutableState<Boolean>,
    sizeV: MutableFloatState
) {
    // Runs on first composition and again each time color changes.
    LaunchedEffect(color) {
        if (activeSlot.intValue == 5) {
            // Example: active 5 and lastBrushSlot 2 make slot 2 active and copy slots[2].sizeV,
            // then slots[2] takes the color.
            activeSlot.intValue = lastBrushSlot.intValue
            eraser.value = false
            sizeV.floatValue = slots[lastBrushSlot.intValue].sizeV
        }
        slots[activeSlot.intValue] = slots[activeSlot.intValue].copy(color = color)
    }
}
