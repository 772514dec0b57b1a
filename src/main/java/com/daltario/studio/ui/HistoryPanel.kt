/*
 * Renders a floating drawing-history panel for a DrawingView. It has a header with the current
 * step and a close button, a play/stop button with a seek slider, four replay-speed choices, and a
 * scrollable list of steps. History count, position, replay state and labels are read from the
 * view on each composition. User actions go back to the view through startReplay, stopReplay,
 * jumpToHistory and replaySpeed. While a replay runs, the slider and the list rows do not jump.
 */
package com.daltario.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltario.studio.canvas.DrawingView

/** Drawing history: a step list, jump-to-any-step, and replay (play / stop / speed)
 *  of the drawing process. */
@Composable
fun HistoryPanel(
    v: DrawingView,
    revision: Int,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The revision parameter is only referenced here. When the caller passes a new value, this
    // function recomposes and re-reads the view's history fields below.
    @Suppress("UNUSED_EXPRESSION") revision
    val count = v.historyCount
    val pos = v.historyPos
    val playing = v.replaying
    val labels = v.historyLabels()
    val listState = rememberLazyListState()
    // Seeded once from the view's replaySpeed and then updated only by the speed chips. A speed
    // changed elsewhere on the view is not reflected here until this panel leaves composition.
    var speed by remember { mutableStateOf(v.replaySpeed) }

    // Keeps the current step near the top with up to two rows above it. For example, pos 5 scrolls
    // to item 3, and pos 1 clamps to item 0.
    LaunchedEffect(pos) { listState.scrollToItem((pos - 2).coerceAtLeast(0)) }

    FloatingPanel(modifier) {
        Column(Modifier.width(280.dp).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Çizim geçmişi", Modifier.weight(1f), color = Color.White, fontSize = 14.sp)
                Text("Adım $pos / $count", color = StudioMuted, fontSize = 12.sp)
                StudioButton(selected = false, size = 32.dp,
                    onClick = { if (playing) v.stopReplay(); onClose() }) {
                    Icon(Icons.Filled.Close, "Kapat", tint = Color.White, modifier = Modifier.size(16.dp))
                }
            }

            // ── Replay controls ──
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // Disabled with no history. While playing it shows Stop and stops, otherwise it
                // starts a replay.
                StudioButton(selected = playing, enabled = count > 0, size = 40.dp,
                    onClick = { if (playing) v.stopReplay() else v.startReplay() }) {
                    if (playing) StudioIcon(Icons.Filled.Stop, "Durdur")
                    else StudioIcon(Icons.Filled.PlayArrow, "Oynat")
                }
                // Maps the position to a 0..1 fraction and back. With count 10, dragging to 0.34
                // gives round(3.4) = 3 and jumps to step 3. Drags are ignored while playing or
                // when the history is empty.
                StudioSlider(
                    value = if (count == 0) 0f else pos / count.toFloat(),
                    onChange = { f -> if (!playing && count > 0) v.jumpToHistory(Math.round(f * count)) },
                    modifier = Modifier.weight(1f),
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top) {
                listOf(1f, 2f, 4f, 8f).forEach { s ->
                    val sel = speed == s
                    Box(
                        Modifier.weight(1f).clip(RoundedCornerShape(10.dp))
                            .background(if (sel) StudioBlue else StudioCard)
                            .clickable { speed = s; v.replaySpeed = s }
                            .padding(vertical = 7.dp),
                        contentAlignment = Alignment.Center,
                    ) { Text("${s.toInt()}×", color = Color.White, fontSize = 12.sp) }
                }
            }

            if (count == 0) {
                Text("Henüz çizim adımı yok.", color = StudioMuted, fontSize = 12.sp)
            } else {
                LazyColumn(Modifier.heightIn(max = 320.dp), state = listState) {
                    // Shows count + 1 rows. Row 0 is the starting state before any step, and row i
                    // shows labels[i - 1], so labels needs at least count entries.
                    items(count + 1) { i ->
                        val sel = i == pos
                        // Rows after the current position stay listed but dimmed. These are steps
                        // that were undone by jumping back and can still be jumped to.
                        val reached = i <= pos
                        Row(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                                .background(if (sel) StudioBlue else Color.Transparent)
                                .clickable(enabled = !playing) { v.jumpToHistory(i) }
                                .padding(horizontal = 10.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                if (i == 0) "–" else i.toString(),
                                Modifier.width(28.dp),
                                color = if (sel) Color.White else StudioMuted,
                                fontSize = 11.sp,
                            )
                            Text(
                                if (i == 0) "Başlangıç" else labels[i - 1],
                                color = if (reached) Color.White else Color(0x77FFFFFF),
                                fontSize = 13.sp,
                                maxLines = 1,
                                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
                // Warns that drawing after a jump discards the later steps shown in the list.
                Text(
                    "Bir adıma dokun: çizim o ana döner. Yeni bir şey çizersen sonraki adımlar silinir.",
                    color = StudioMuted, fontSize = 11.sp,
                )
            }
        }
    }
}
