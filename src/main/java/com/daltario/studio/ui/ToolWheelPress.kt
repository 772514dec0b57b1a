/*
 * Press handler for the tool wheel that stores the pressed slot index while the finger is down.
 */
package com.daltario.studio.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.geometry.Offset

/** Highlights the pressed wheel slot until the press is released. */
private suspend fun PressGestureScope.awaitToolPress(
    centerPx: Offset,
    riPx: Float,
    roPx: Float,
    pressed: MutableIntState,
    offset: Offset,
) {
    pressed.intValue = slotAt(centerPx, riPx, roPx, offset)
    tryAwaitRelease()
    // Reset to -1 after either release or cancellation, because tryAwaitRelease returns in both
    // cases.
    pressed.intValue = -1
}
