package com.daltario.studio.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DragIndicator
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material.icons.filled.ScreenRotation
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/*
 * Movable panel system of the layout editor.
 *
 * Every chrome group is a [MovablePanel]: it is positioned at a px offset taken
 * from the [PanelHost], can be moved in edit mode, and shows its content in a
 * vertical or horizontal orientation (some groups have a fixed orientation).
 * Positions live in one [PanelLayoutStore].
 */

/** Semi-transparent pill fill (0xF2201A1E) — lets the canvas show through. */
val PillColor = Color(0xF2201A1E)

/** Lays out [content] in a column or a row, padded by [padding]. */
@Composable
fun PanelStack(vertical: Boolean, padding: androidx.compose.ui.unit.Dp = 6.dp, content: @Composable () -> Unit) {
    if (vertical) Column(Modifier.padding(padding), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.CenterHorizontally) { content() }
    else Row(Modifier.padding(padding), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) { content() }
}

/** A free-floating chrome tile at a saved px position. Content is a lambda that
 *  receives the panel's current orientation. In edit mode the selected panel
 *  gets a blue ring. */
@Composable
fun MovablePanel(
    host: PanelHost,
    id: String,
    shape: Shape = RoundedCornerShape(28.dp),
    flat: Boolean = false,
    modifier: Modifier = Modifier,
    content: @Composable (vertical: Boolean) -> Unit,
) {
    // The store entry supplies the orientation handed to content; the position comes from host.px.
    val pos = host.store[id]
    val px = host.px(id)
    val isSel = host.edit && host.selected == id
    // Gap between panels, in this device's px (8dp).
    host.gap = with(LocalDensity.current) { 8.dp.toPx() }
    // Removes this panel's entry from host.sizes when it leaves composition or its id changes, so
    // the map holds sizes only for panels on screen.
    DisposableEffect(id) { onDispose { host.sizes.remove(id) } }
    Box(modifier
        .offset { IntOffset(px.x.roundToInt(), px.y.roundToInt()) }
        .onSizeChanged { host.sizes[id] = it }, contentAlignment = Alignment.TopStart) {
        // A flat panel has no fill and no shadow; the selection ring is drawn either way.
        Surface(shape = shape, color = if (flat) Color.Transparent else PillColor, contentColor = Color.White,
            tonalElevation = 0.dp, shadowElevation = if (flat) 0.dp else 6.dp,
            border = if (isSel) BorderStroke(2.5.dp, StudioBlue) else null) {
            // The drag handler reads host.edit on each event, so toggling edit mode needs no
            // restart; outside edit mode the change is left unconsumed.
            Box(Modifier.pointerInput(id) {
                detectDragGestures { change, drag ->
                    if (host.edit) { change.consume(); host.moveBy(id, drag.x, drag.y) }
                }
            }, contentAlignment = Alignment.TopStart) { content(pos.vertical) }
        }
        // In edit mode each box shows its dotted handle: a tap selects the box, a drag snaps it into place.
        if (host.edit) Icon(Icons.Filled.DragIndicator, I18n.tr(PanelLayoutStore.names[id] ?: id),
            Modifier.align(Alignment.TopEnd).size(22.dp).clip(CircleShape).background(StudioCard)
                .pointerInput(id, MovablePanelDragHandler(host, id)).clickable { host.selected = id }, tint = StudioBlue)
    }
}

/** A nudge arrow button: a tap nudges once, holding repeats. */
@Composable
private fun NudgeButton(icon: ImageVector, desc: String, onClick: () -> Unit) {
    // pointerInput(Unit) never restarts, so the gesture would keep the first onClick it saw;
    // reading through this state makes each nudge run the latest lambda, with the current selection.
    val cb = rememberUpdatedState(onClick)
    Box(Modifier.size(46.dp).clip(RoundedCornerShape(12.dp))
        .background(StudioCard)
        .pointerInput(Unit) { nudgeGestures(cb) },
        contentAlignment = Alignment.Center) { Icon(icon, desc, modifier = Modifier.size(26.dp), tint = Color.White) }
}

/** A small tappable chip with a text label. */
@Composable
private fun ChipButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(modifier.clip(RoundedCornerShape(12.dp))
        .background(StudioCard)
        .clickable(onClick = onClick)
        .padding(horizontal = 14.dp, vertical = 12.dp), contentAlignment = Alignment.Center) {
        Text(text, color = Color.White, fontSize = 13.sp)
    }
}

/** Edit mode's bar. Nudges, flips or resets the SELECTED box, or shows a hint
 *  before one is picked. "Bitti" calls [onDone]. */
@Composable
fun LayoutEditBar(host: PanelHost, modifier: Modifier = Modifier, onDone: () -> Unit) {
    val sel = host.selected
    val p = sel?.let { host.px(it) }
    Surface(modifier, shape = RoundedCornerShape(18.dp), color = Color(0xF5121216), contentColor = Color.White,
        tonalElevation = 0.dp, shadowElevation = 10.dp, border = BorderStroke(1.dp, StudioBlue)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start) {
            Text(
                if (sel == null) "Bir kutunun noktalı tutamağına dokun"
                else "${PanelLayoutStore.names[sel] ?: sel}   ·   x ${p!!.x.roundToInt()}  y ${p.y.roundToInt()} px",
                fontSize = 13.sp,
            )
            // Nudge arrows and the step size.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Every nudge is guarded by hasSelection, so with nothing selected a tap does
                // nothing, and sel!! runs only when sel is non-null.
                val hasSelection = sel != null
                NudgeButton(androidx.compose.material.icons.Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Sola") { if (hasSelection) host.moveBy(sel!!, -host.step.toFloat(), 0f) }
                NudgeButton(androidx.compose.material.icons.Icons.Filled.KeyboardArrowUp, "Yukarı") { if (hasSelection) host.moveBy(sel!!, 0f, -host.step.toFloat()) }
                NudgeButton(androidx.compose.material.icons.Icons.Filled.KeyboardArrowDown, "Aşağı") { if (hasSelection) host.moveBy(sel!!, 0f, host.step.toFloat()) }
                NudgeButton(androidx.compose.material.icons.Icons.AutoMirrored.Filled.KeyboardArrowRight, "Sağa") { if (hasSelection) host.moveBy(sel!!, host.step.toFloat(), 0f) }
                // Step cycles 1 → 2 → 5 → 10 → 25 → 1; any other value drops back to 1.
                ChipButton("${host.step} px") { host.step = when (host.step) { 1 -> 2; 2 -> 5; 5 -> 10; 10 -> 25; else -> 1 } }
            }
            // The actions: flip, reset this, reset all … and "Bitti" on the right.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Flipping needs a selection and a panel whose orientation is not fixed; otherwise
                // the icon and label are dimmed.
                val flipEnabled = sel != null && sel !in PanelLayoutStore.fixedOrientation
                Row(Modifier.clip(RoundedCornerShape(12.dp)).background(StudioCard)
                    .clickable(enabled = flipEnabled) { host.flip(sel!!) }.padding(horizontal = 12.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically) { Icon(androidx.compose.material.icons.Icons.Filled.ScreenRotation, null, Modifier.size(18.dp), tint = if (flipEnabled) Color.White else Color(0x55FFFFFF))
                    // The label names the orientation the flip switches to: a vertical panel shows
                    // "Yatay yap".
                    Text(if (sel != null && host.store[sel].vertical) "  Yatay yap" else "  Dikey yap", color = if (flipEnabled) Color.White else Color(0x55FFFFFF), fontSize = 13.sp) }
                Row(Modifier.clip(RoundedCornerShape(12.dp)).background(StudioCard)
                    .clickable(enabled = sel != null) { host.store.reset(sel!!) }.padding(horizontal = 12.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically) { Icon(androidx.compose.material.icons.Icons.Filled.RestartAlt, null, Modifier.size(18.dp), tint = Color.White)
                    Text("  Bunu sıfırla", color = Color.White, fontSize = 13.sp) }
                ChipButton("Tümünü sıfırla") { host.store.resetAll() }
                // Takes the leftover width so "Bitti" sits at the right edge.
                Box(Modifier.weight(1f))
                Row(Modifier.clip(RoundedCornerShape(12.dp)).background(StudioBlue).clickable { onDone() }.padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically) { Icon(androidx.compose.material.icons.Icons.Filled.Check, null, Modifier.size(18.dp), tint = Color.White)
                    Text("  Bitti", color = Color.White, fontSize = 13.sp) }
            }
        }
    }
}
