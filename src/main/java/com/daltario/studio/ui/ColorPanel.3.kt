package com.daltario.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// A swatch showing the given colour. Dragging fires onDragPos with the live pointer
// position; onDrop fires with that same finger position when released. Also fires onTap.
@Composable
fun ColorDropSwatch(
    color: Color,
    size: Dp,
    borderColor: Color,
    shape: Shape,
    onTap: () -> Unit,
    onDragPos: (Offset?) -> Unit,
    onDrop: (Offset?) -> Unit,
    /** elevated swatches look 3D (gradient fill, shadowed); others stay flat */
    elevated: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Drag offsets are local to the swatch, so adding this converts them to root coordinates.
    var origin by remember { mutableStateOf(Offset.Zero) }   // swatch top-left, in root coords
    // Kept because onDragEnd receives no position; onDrop reports the last position seen during
    // the drag.
    var last by remember { mutableStateOf(Offset.Zero) }     // last finger pos, in root coords
    // pointerInput(Unit) never restarts its gesture block, so these wrappers let it call the
    // latest callbacks instead of those from the first composition.
    val onTap by rememberUpdatedState(onTap)
    val onDragPos by rememberUpdatedState(onDragPos)
    val onDrop by rememberUpdatedState(onDrop)

    // Shadow comes before clip so it is not cut off by the shape; the border comes after the
    // background so it paints on top.
    Box(
        modifier = modifier
            .size(size)
            .then(
                if (elevated) Modifier.shadow(5.dp, shape)
                else Modifier
            )
            .clip(shape)
            .then(
                if (elevated) {
                    // Solid fill with a soft top highlight instead of flat paint.
                    Modifier.background(
                        brush = Brush.verticalGradient(
                            colors = listOf(
                                lerp(color, Color.White, 0.18f),
                                lerp(color, Color.Black, 0.10f),
                            )
                        )
                    )
                } else {
                    Modifier.background(color)
                }
            )
            .border(if (elevated) 3.dp else 2.dp, borderColor, shape)
            .onGloballyPositioned { origin = it.positionInRoot() }
            .pointerInput(Unit) { detectTapGestures { onTap() } }
            .pointerInput(Unit) {
                // On drag end the live position is cleared before onDrop fires; a cancelled drag
                // only clears it and never drops.
                detectDragGestures(
                    onDragStart = { off ->
                        last = origin + off
                        onDragPos(last)
                    },
                    onDrag = { change, _ ->
                        change.consume()
                        last = origin + change.position
                        onDragPos(last)
                    },
                    onDragEnd = { onDragPos(null); onDrop(last) },
                    onDragCancel = { onDragPos(null) },
                )
            }
    )
}

// The DISC tab body: a centred disc picker.
@Composable
private fun DiscTab(state: HsvState) {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        DiscPicker(hsv = state, size = 260.dp)
    }
}
