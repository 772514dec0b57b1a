/*
 * Shows a floating, resizable reference image with a color-sampling loupe. Position, width,
 * opacity, mirroring, zoom, pan and the sampled point and color are all state keyed to the bitmap,
 * so passing a different bitmap resets them. The window height follows the bitmap's aspect ratio,
 * and the state holders are passed to ReferenceWindowContent, whose result is then invoked. While
 * a sample point is set, a circle filled with the sampled color is drawn beside it.
 */
package com.daltario.studio.ui

import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.min
import kotlin.math.roundToInt

@Composable
fun ReferenceWindow(
    bitmap: Bitmap,
    imageSize: IntSize,
    onPick: (Int) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    val minWidthPx = with(density) { 120.dp.toPx() }
    // Height over width; for example, an 800 by 600 bitmap gives 0.75, so a 400 px window shows a
    // 300 px image.
    val aspect = bitmap.height.toFloat() / bitmap.width.toFloat()
    // Takes the smaller of 300 dp and 40% of the image width. At density 2 with a 1000 px image,
    // that is min(600, 400) = 400 px.
    val defaultWidth = min(with(density) { 300.dp.toPx() }, imageSize.width * 0.4f)
    // Never starts below the 120 dp minimum, even when 40% of a small image is narrower.
    val widthPx = remember(bitmap) { mutableFloatStateOf(defaultWidth.coerceAtLeast(minWidthPx)) }
    val offsetX = remember(bitmap) { mutableFloatStateOf(with(density) { 70.dp.toPx() }) }
    val offsetY = remember(bitmap) { mutableFloatStateOf(with(density) { 70.dp.toPx() }) }
    val opacity = remember(bitmap) { mutableFloatStateOf(1f) }
    val flipped = remember(bitmap) { mutableStateOf(false) }
    val zoom = remember(bitmap) { mutableFloatStateOf(1f) }
    val panFractionX = remember(bitmap) { mutableFloatStateOf(0f) }
    val panFractionY = remember(bitmap) { mutableFloatStateOf(0f) }
    val sampledPick = remember(bitmap) { mutableStateOf<Offset?>(null) }
    val sampledColor = remember(bitmap) { mutableStateOf<Int?>(null) }

    // The height is derived again on each recomposition, so resizing keeps the aspect ratio.
    val windowWidth = widthPx.floatValue
    val imageHeight = windowWidth * aspect
    val windowWidthDp = with(density) { windowWidth.toDp() }
    val imageHeightDp = with(density) { imageHeight.toDp() }
    // Mirror the reference horizontally while flipped.
    val displayBitmap = remember(bitmap, flipped.value) {
        if (flipped.value) {
            val matrix = Matrix().apply { preScale(-1f, 1f) }
            // A new mirrored copy is allocated only when the bitmap or the flip flag changes. With
            // filter off, pixels are copied without smoothing.
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
        } else {
            bitmap
        }
    }
    val image = remember(displayBitmap) { displayBitmap.asImageBitmap() }

    // The offset lambda reads the state during placement, so dragging moves the window without
    // recomposing its content.
    Box(
        modifier = modifier.offset { IntOffset(offsetX.floatValue.roundToInt(), offsetY.floatValue.roundToInt()) }
            .width(windowWidthDp + 8.dp)
    ) {
        FloatingPanel(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
        ) {
            ReferenceWindowContent(
                imageSize,
                offsetX,
                offsetY,
                windowWidthDp,
                imageHeightDp,
                zoom,
                panFractionX,
                panFractionY,
                flipped,
                onClose,
                sampledColor,
                displayBitmap,
                onPick,
                sampledPick,
                minWidthPx,
                widthPx,
                opacity,
                image,
                density,
            )()
        }
        // The loupe is drawn only while a pick point exists. Its coordinates are taken relative to
        // the image below a 38 dp header.
        sampledPick.value?.let { pick ->
            val loupeRadius = with(density) { 22.dp.toPx() }
            val loupeLift = with(density) { 64.dp.toPx() }
            val padding = with(density) { 4.dp.toPx() }
            val headerHeight = with(density) { 38.dp.toPx() }
            // Show the loupe below the pick point when it would leave the top of the screen.
            val pickY = if (offsetY.floatValue + headerHeight + pick.y - loupeLift < padding + loupeRadius) {
                // For example, with offsetY 20, pick.y 30 and a lift of 64: 20+38+30-64 = 24,
                // which is under 26, so the loupe moves down to 38+30+64 = 132.
                headerHeight + pick.y + loupeLift
            } else {
                headerHeight + pick.y - loupeLift
            }
            val pickX = padding + pick.x
            // Subtracting the 22 dp radius centers the 44 dp circle on the pick point. A missing
            // color falls back to 0, which is fully transparent.
            Box(
                modifier = Modifier.offset { IntOffset((pickX - loupeRadius).roundToInt(), (pickY - loupeRadius).roundToInt()) }
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(Color(sampledColor.value ?: 0))
                    .border(3.dp, Color.White, CircleShape)
                    .border(5.5.dp, Color(0x66000000), CircleShape)
            )
        }
    }
}
