/*
 * Renders a floating reference-image panel as a composable lambda, with a draggable header, an
 * image area (long press picks a colour, pinch zooms, a drag pans or moves), a width handle and an
 * opacity slider. It keeps no state of its
 * own; position, width, zoom, pan, flip, opacity and pick results all live in the state holders
 * passed in, so the caller owns them and recomposition follows their changes. Zoom and the
 * fractional pan (tfx, tfy) feed both the image's graphics layer and the tap-to-pixel mapping, so
 * the two must keep the same transform. Picks sample `shown`, while `img` is what gets drawn.
 */
package com.daltario.studio.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material.icons.filled.Flip
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material.icons.filled.ZoomOutMap
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

internal class ReferenceWindowContent(
    private val bounds: IntSize,
    private val x: MutableFloatState,
    private val y: MutableFloatState,
    private val wDp: Dp,
    private val hDp: Dp,
    private val zoom: MutableFloatState,
    private val tfx: MutableFloatState,
    private val tfy: MutableFloatState,
    private val flipped: MutableState<Boolean>,
    private val onClose: () -> Unit,
    private val pickedColor: MutableState<Int?>,
    private val shown: Bitmap,
    private val onPick: (Int) -> Unit,
    private val pickPos: MutableState<Offset?>,
    private val minW: Float,
    private val w: MutableFloatState,
    private val alpha: MutableFloatState,
    private val img: ImageBitmap,
    private val density: Density
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Header drags move the window, clamped to bounds. Keying pointerInput on bounds restarts
        // the detector whenever bounds change.
        Column(Modifier.padding(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Başlık şeridi — sürükleme tutamacı + renk rozeti + zoom sıfırlama + çevir + kapat
            Row(Modifier.fillMaxWidth().height(30.dp)
                .pointerInput(bounds, ReferenceWindowDragHandler(bounds, x, y)),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.DragHandle, null, Modifier.padding(start = 6.dp).size(18.dp), StudioMuted)
                Text("Referans", Modifier.padding(start = 6.dp), color = StudioMuted, fontSize = 12.sp)
                // The badge appears only after a pick has set pickedColor. `c` is an ARGB int
                // turned into a Compose colour.
                pickedColor.value?.let { c -> Box(Modifier.padding(start = 8.dp).size(16.dp).clip(CircleShape)
                    .background(Color(c)).border(1.5.dp, Color.White, CircleShape)) }
                Box(Modifier.weight(1f))
                // The 1.01 threshold hides the label and reset button at zoom 1 despite small
                // float drift. The label keeps one decimal, e.g. 2.34 gives 23.4, which rounds to
                // 23 and shows 2.3×.
                if (zoom.floatValue > 1.01f) {
                    Text(("${(zoom.floatValue * 10).roundToInt() / 10f}×"), color = StudioMuted, fontSize = 11.sp)
                    // Reset restores the identity transform: zoom 1 and no pan.
                    Box(Modifier.size(30.dp)
                        .pointerInput(Unit, ReferenceWindowResetTapHandler(zoom, tfx, tfy)), Alignment.Center) {
                        Icon(Icons.Filled.ZoomOutMap, "Zoom'u sıfırla", Modifier.size(18.dp), Color(0xFFD5DAE3)) }
                }
                Box(Modifier.size(30.dp).pointerInput(Unit, ReferenceWindowFlipTapHandler(flipped)), Alignment.Center) {
                    Icon(Icons.Filled.Flip, "Yatay çevir", Modifier.size(18.dp), Color(0xFFD5DAE3)) }
                Box(Modifier.size(30.dp).pointerInput(Unit, ReferenceWindowCloseTapHandler(onClose)), Alignment.Center) {
                    Icon(Icons.Filled.Close, "Kapat", Modifier.size(18.dp), Color(0xFFD5DAE3)) }
            }
            // Görsel + renk-çekme + boyutlandırma tutamacı
            Box(Modifier.width(wDp).height(hDp).clip(RoundedCornerShape(6.dp)).background(Color(0xFF111318)), Alignment.TopStart) {
                Box(Modifier.width(wDp).height(hDp)
                    .pointerInput(shown, bounds, ReferenceWindowPickHandler(bounds, pickPos, shown, onPick, tfx, zoom, tfy, pickedColor, x, y)),
                    Alignment.TopStart) {
                    Image(bitmap = img, contentDescription = "Referans görsel",
                        modifier = Modifier.width(wDp).height(hDp).graphicsLayer {
                            // The top-left origin is what the inverse mapping in the pick handler
                            // assumes.
                            transformOrigin = TransformOrigin(0f, 0f)
                            scaleX = zoom.floatValue; scaleY = zoom.floatValue
                            translationX = tfx.floatValue * size.width; translationY = tfy.floatValue * size.height
                            // `this.alpha` is the layer's property; the qualified name reads the
                            // class's opacity state.
                            this.alpha = this@ReferenceWindowContent.alpha.floatValue
                        }, contentScale = ContentScale.FillBounds)
                    // Renk seçici işaretçisi — seçilen noktanın konumu
                    pickPos.value?.let { pp ->
                        val r = with(density) { 6.dp.toPx() }
                        // `r` is half the 12dp marker, so the circle is centred on the tapped
                        // point.
                        Box(Modifier.offset { IntOffset((pp.x - r).roundToInt(), (pp.y - r).roundToInt()) }
                            .size(12.dp).clip(CircleShape).border(2.dp, Color.White, CircleShape).border(3.5.dp, Color(0x66000000), CircleShape)) }
                }
                // beden tutamağı (sağ-alt)
                Box(Modifier.align(Alignment.BottomEnd).size(34.dp).pointerInput(bounds, ReferenceWindowResizeHandler(bounds, minW, x, w)), Alignment.BottomEnd) {
                    // Only the horizontal drag changes `w`, which stays within minW and the right
                    // edge of bounds.
                    Icon(Icons.Filled.OpenInFull, "Boyutlandır", Modifier.padding(6.dp).size(16.dp).background(Color(0x99000000), RoundedCornerShape(4.dp)).padding(2.dp), Color.White)
                }
            }
            // şeffaflık
            Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Opacity is clamped to 0.1–1 so the panel never becomes fully invisible.
                StudioSlider(alpha.floatValue, { alpha.floatValue = it.coerceIn(0.1f, 1f) }, Modifier.weight(1f))
                // Shows a whole percentage with a leading sign, e.g. 0.456 gives "%46".
                Text("%${(alpha.floatValue * 100).roundToInt()}", color = Color(0xFFD5DAE3), fontSize = 11.sp)
            }
        }
    }
}
