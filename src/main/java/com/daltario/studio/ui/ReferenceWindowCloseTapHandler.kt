/*
 * Runs the caller's onClose callback on each tap on the element this handler is attached to, and
 * keeps no state of its own.
 */
package com.daltario.studio.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Tap to close a reference window through [onClose]. */
internal class ReferenceWindowCloseTapHandler(
    private val onClose: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // detectTapGestures keeps waiting for gestures, so each later tap calls onClose again.
        detectTapGestures(onTap = { onClose() })
    }
}
