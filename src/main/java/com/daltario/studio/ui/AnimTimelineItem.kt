package com.daltario.studio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.daltario.studio.canvas.AnimRole
import com.daltario.studio.canvas.DrawingView
import com.daltario.studio.canvas.LayerInfo

@Composable
fun LazyItemScope.AnimTimelineItem(i: Int, items: List<LayerInfo>, lo: List<LayerInfo>, view: DrawingView, playing: Boolean, fi: Int, pi: Int) {
    // Frame numbers follow the order in lo, not items. A frame missing from lo gets 0.
    val l = items[i]
    // 1-based position among frame layers; 0 for non-frame layers
    val n = if (l.role == AnimRole.FRAME) lo.filter { it.role == AnimRole.FRAME }.indexOfFirst { it.id == l.id } + 1 else 0
    // fi highlights a tile only while paused, and pi only while playing. The last flag is true
    // only when paused.
    FrameTile(view, l, n, !playing && l.id == fi, playing && l.id == pi, !playing)
}
