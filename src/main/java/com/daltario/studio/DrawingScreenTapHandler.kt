/*
 * Provides a pointer input handler for the drawing screen that runs a tap detector.
 */
package com.daltario.studio

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

// Swallows taps without acting on them.
val drawingScreenTapHandler: PointerInputEventHandler = PointerInputEventHandler {
            // detectTapGestures takes up the tap events with an empty callback.
            detectTapGestures(
                onTap = { }
            )
        }
