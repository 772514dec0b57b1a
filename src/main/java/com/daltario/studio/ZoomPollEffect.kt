/*
 * Reads the view's zoomPercent every 250 ms into zoomPct.
 */
package com.daltario.studio

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.daltario.studio.canvas.DrawingView

import kotlinx.coroutines.delay

@Composable
internal fun zoomPollEffect(
    viewState: MutableState<DrawingView?>,
    zoomPct: MutableIntState
) {
    // The loop is cancelled and restarted when the view changes. While the view is null it keeps
    // waiting without writing.
    LaunchedEffect(viewState.value) {
        while (true) {
            viewState.value?.let { zoomPct.intValue = it.zoomPercent() }
            delay(250)
        }
    }
}
