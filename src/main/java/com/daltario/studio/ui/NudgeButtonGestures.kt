/*
 * Turns one press into repeated callback calls: one call on touch-down, then after 350 ms a call
 * every 35 ms until the pointer lifts or the gesture is cancelled.
 */
package com.daltario.studio.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Nudge buttons: tap for one click, hold to repeat (350ms initial delay, then every 35ms).
suspend fun PointerInputScope.nudgeGestures(
    cb: State<() -> Unit>,
) {
    // coroutineScope supplies the scope that launch needs, so the repeat job is a child of this
    // gesture loop.
    coroutineScope {
        awaitEachGesture {
            awaitFirstDown(); cb.value()
            // cb.value is read on each tick, so a callback replaced mid-hold takes effect at once.
            val job = launch { delay(350); while (true) { cb.value(); delay(35) } }
            // A tap released before 350 ms cancels the job during its delay, so only the first
            // call fires.
            waitForUpOrCancellation(); job.cancel()
        }
    }
}
