package com.daltario.studio.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.jvm.internal.Ref

/** Classifies a touch that started with [down]: 1 when a second pointer goes down, 2 when the first one lifts or moves past touch slop. */
internal class ReferenceWindowTouchWatch(
    private val result: Ref.IntRef,
    private val down: PointerInputChange,
) {
    /** Waits for pointer events until [result] has been decided; does nothing if it already is. */
    suspend fun AwaitPointerEventScope.watch() {
        // A nonzero result is final, so a repeat call returns at once.
        if (result.element != 0) return
        while (true) {
            val e = awaitPointerEvent()
            // Two pressed pointers win over a lift or slop in the same event.
            if (e.changes.count { it.pressed } >= 2) { result.element = 1; return }
            val held = e.changes.firstOrNull { it.id == down.id }
            // A missing or lifted first pointer counts as 2, like movement past slop.
            if (held == null || !held.pressed || (held.position - down.position).getDistance() > viewConfiguration.touchSlop) {
                result.element = 2
            }
            if (result.element != 0) return
        }
    }
}
