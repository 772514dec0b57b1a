/*
 * Toggles a Boolean state that the caller owns on each tap, so any composable reading that state
 * sees the flipped value.
 */
package com.daltario.studio.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Tap to toggle a reference window's flipped state. */
internal class ReferenceWindowFlipTapHandler(
    private val flipped: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Reads the current value and writes its opposite, so two taps go false, true, false.
        detectTapGestures(onTap = { flipped.value = !flipped.value })
    }
}
