package com.daltario.studio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.daltario.studio.canvas.AnimRole
import com.daltario.studio.canvas.DrawingView
import com.daltario.studio.canvas.LayerInfo

@Composable
fun LazyItemScope.AnimTimelineItem(i: Int, items: List<LayerInfo>, layerOrder: List<LayerInfo>, view: DrawingView, playing: Boolean, currentFrameId: Int, playFrameId: Int) {
    // Frame numbers follow the order in layerOrder, not items. A frame missing from layerOrder
    // gets 0.
    val layer = items[i]
    // 1-based position among frame layers; 0 for non-frame layers
    val n = if (layer.role == AnimRole.FRAME) layerOrder.filter { it.role == AnimRole.FRAME }.indexOfFirst { it.id == layer.id } + 1 else 0
    // currentFrameId highlights a tile only while paused, and playFrameId only while playing. The
    // last flag is true only when paused.
    FrameTile(view, layer, n, !playing && layer.id == currentFrameId, playing && layer.id == playFrameId, !playing)
}
