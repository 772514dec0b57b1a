/*
 * Draws a floating radial tool menu: eight wedge slots around a central hub, with undo and redo
 * buttons to its left and an optional precision popup to its right. A tap or long press on the
 * wheel is turned into a slot index by slotAt, and activate routes it to the select, assign,
 * library or close callback. The hub shows the active size, opacity and stabilizer; a horizontal
 * drag on a readout reports a delta and a tap toggles its precision popup. Dragging the hub moves
 * the wheel through its own pos state. The caller owns the scale, the active index and all values,
 * and the wheel only reports changes through callbacks.
 */
package com.daltario.studio.ui

import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltario.studio.canvas.BrushStore
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sin

private const val SLOT_COUNT = 8          // 6 tool slots + library + close
/**
 * BOX is the wheel's square side; RO and RI are the outer and inner wedge radii and RC is the hub
 * radius. All are in dp and are multiplied by density before drawing or hit-testing.
 */
private const val BOX = 240f; private const val RO = 118f; private const val RI = 76f
/**
 * Angles are in degrees with y pointing down, so -90 is straight up. Slot i starts at FIRST_ANGLE
 * + i * SPAN, so the 8 slots cover -160 to 160 and leave the sector around 180 (the left side)
 * empty. GAP degrees are trimmed from each wedge, half at each end.
 */
private const val RC = 73f; private const val GAP = 2.4f; private const val FIRST_ANGLE = -160f
private const val SPAN = 40f

/**
 * Public because the hub readouts and other UI code draw with the same ink.
 */
val Ink = Color(0xFF2E2E2E)
private val IconInk = Color(0xFF3A3A3A)
private val WedgeTop = Color(0xFFFBFBFB)
private val WedgeBottom = Color(0xFFE8E8E8)
private val WedgeEdge = Color(0xFFBCBCBC)
private val BoldStyle = TextStyle(fontWeight = FontWeight.Bold)

@Composable
fun ToolWheel(
    brushes: BrushStore,
    slots: List<ToolSlot>, activeIndex: Int, colorArgb: Int,
    opacity: Float, stabilizer: Float,
    canUndo: Boolean, canRedo: Boolean, accent: Boolean,
    onSelect: (Int) -> Unit, onAssign: (Int) -> Unit, onLibrary: () -> Unit, onClose: () -> Unit,
    onSizeDelta: (Float) -> Unit, onOpacity: (Float) -> Unit, onStabilizer: (Float) -> Unit,
    onUndo: () -> Unit, onRedo: () -> Unit, onColorTap: () -> Unit,
    onDragPos: (Offset?) -> Unit, onDrop: (Offset) -> Unit, onBounds: (Rect) -> Unit,
    scale: Float, onScale: (Float) -> Unit,
    onSizeSet: (Float) -> Unit, onOpacitySet: (Float) -> Unit, onStabilizerSet: (Float) -> Unit,
    resetKey: Int,
    modifier: Modifier = Modifier,
) {
    // Raw density, used for pointer math outside the Canvas, where `density` is not in scope.
    val dpPx = LocalDensity.current.density
    val haptics = LocalHapticFeedback.current

    // Both the Box and the Canvas are BOX dp square, so this matches the Canvas centre and lets
    // slotAt hit-test in the Box's local pixels.
    val centerPx = Offset(BOX * dpPx / 2f, BOX * dpPx / 2f)
    val roPx = RO * dpPx; val riPx = RI * dpPx

    // The wheel's offset in parent pixels. It is held only in this composition, starts at (56dp,
    // 40dp) and changes only through hub drags.
    var pos by remember { mutableStateOf(IntOffset((56 * dpPx).roundToInt(), (40 * dpPx).roundToInt())) }
    // Slot index under a held finger, or -1 when nothing is pressed.
    var pressed by remember { mutableIntStateOf(-1) }

    // pointerInput(Unit) never restarts, so the gesture lambdas read these holders to get the
    // latest callbacks, scale and active index rather than those from the first composition.
    val curSelect by rememberUpdatedState(onSelect)
    val curAssign by rememberUpdatedState(onAssign)
    val curLibrary by rememberUpdatedState(onLibrary)
    val curClose by rememberUpdatedState(onClose)
    // activate compares the tapped slot against this to choose between selecting and assigning, so
    // it must be the current value.
    val curActive by rememberUpdatedState(activeIndex)
    val curSizeDelta by rememberUpdatedState(onSizeDelta)
    val curOpacity by rememberUpdatedState(onOpacity)
    val curStabilizer by rememberUpdatedState(onStabilizer)
    // Read by the hub drag so that moves track the finger at the current scale.
    val curZoom by rememberUpdatedState(scale)

    // Which precision popup is open, if any; closed whenever resetKey changes.
    var precision by remember { mutableStateOf<PrecisionKind?>(null) }
    LaunchedEffect(resetKey) { precision = null }

    val curScale by rememberUpdatedState(onScale)

    // Starts at 0.86 and animates once to 1 over 220 ms. The Row uses it as a scale and also as
    // alpha remapped from 0.86..1 to 0..1, so a value of 0.93 gives alpha 0.5.
    val appear = remember { Animatable(0.86f) }
    LaunchedEffect(Unit) { appear.animateTo(1f, tween(220)) }

    // One value per slot, easing to 1 for the active slot and to 0 for the rest over 150 ms. These
    // are the t values that blend each wedge, icon and label from idle to active colours.
    val anims = (0 until SLOT_COUNT).map { i ->
        animateFloatAsState(if (i == activeIndex) 1f else 0f, tween(150), label = "wedge$i").value
    }
    // Keyed on the brush id, so a preview is rebuilt only when that slot's brush changes. Indexing
    // slots[0..5] requires at least six slots.
    val previews = (0 until 6).map { i ->
        remember(slots[i].brush.id) { brushes.preview(slots[i].brush) }
    }
    // One framework paint shared by every label. Its textSize and colour are set again before each
    // label because shrinking a long label changes the size.
    val textPaint = remember {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); textAlign = Paint.Align.CENTER
        }
    }

    // offset is applied before the user scale, and the scale pivots on the top-left, so resizing
    // keeps the top-left corner at pos. The appear layer pivots on its default centre.
    Row(
        modifier = modifier
            .offset { pos }
            .graphicsLayer { scaleX = scale; scaleY = scale; transformOrigin = TransformOrigin(0f, 0f) }
            .graphicsLayer { scaleX = appear.value; scaleY = appear.value; alpha = ((appear.value - 0.86f) / 0.14f).coerceIn(0f, 1f) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Undo / redo buttons beside the wheel.
        Column(
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            WheelArrow(canUndo, flipped = false, onClick = onUndo)
            WheelArrow(canRedo, flipped = true, onClick = onRedo)
        }

        // The Box reports its root bounds through onBounds and hit-tests wedges. Touches inside
        // the hub reach the later hub Box first.
        Box(
            Modifier.size(BOX.dp)
                .onGloballyPositioned { onBounds(it.boundsInRoot()) }
                .pointerInput(Unit) {
                    // onPress runs for every press and drives the press shading. onLongPress
                    // accepts only tool slots 0..5, while onTap accepts any slot, including
                    // library and close.
                    detectTapGestures(
                        onLongPress = { off ->
                            val i = slotAt(centerPx, riPx, roPx, off)
                            if (i in 0 until 6) { haptics.performHapticFeedback(HapticFeedbackType.LongPress); activate(curActive, curSelect, curAssign, curLibrary, curClose, i, longPress = true) }
                        },
                        onPress = { off ->
                            // Darken the wedge under the finger while it is held.
                            pressed = slotAt(centerPx, riPx, roPx, off)
                            tryAwaitRelease()
                            pressed = -1
                        },
                        onTap = { off ->
                            val i = slotAt(centerPx, riPx, roPx, off)
                            if (i >= 0) { haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove); activate(curActive, curSelect, curAssign, curLibrary, curClose, i, longPress = false) }
                        },
                    )
                },
        ) {
            Canvas(Modifier.size(BOX.dp)) {
                val center = Offset(size.width / 2f, size.height / 2f)
                val ro = RO * density; val ri = RI * density; val rc = RC * density

                // The outer arc runs forward with forceMoveTo to start a new contour, and the
                // inner arc runs back the other way; close() joins them into an annular sector.
                // For i = 0 it sweeps 37.6 degrees from -158.8 to -121.2.
                fun wedgePath(i: Int, inner: Float, outer: Float): Path {
                    val start = FIRST_ANGLE + i * SPAN + GAP / 2f; val sweep = SPAN - GAP
                    return Path().apply {
                        arcTo(Rect(center, outer), start, sweep, true)
                        arcTo(Rect(center, inner), start + sweep, -sweep, false)
                        close()
                    }
                }

                // Soft drop shadow under the wedges and the hub.
                val canvas = drawContext.canvas
                // The shadow pass fills near-white shapes whose shadow layer uses labelSize (10dp)
                // as blur radius, a 4dp downward offset and translucent black. The coloured wedges
                // are painted over them afterwards, so mainly the shadow outside the shapes stays
                // visible.
                val shadowPaint = androidx.compose.ui.graphics.Paint().apply { color = Color(0xFFF2F2F2) }
                val labelSize = 10f * density
                shadowPaint.asFrameworkPaint().apply {
                    isAntiAlias = true
                    setShadowLayer(labelSize, 0f, 4f * density, 0x55000000)
                }
                // Every wedge and the hub get their shadow before any colour is drawn, so no
                // shadow falls on a neighbouring wedge.
                for (i in 0 until SLOT_COUNT) {
                    canvas.drawPath(wedgePath(i, ri, ro), shadowPaint)
                }
                canvas.drawCircle(center, rc, shadowPaint)

                for (i in 0 until SLOT_COUNT) {
                    val t = anims[i]
                    val start = FIRST_ANGLE + i * SPAN + GAP / 2f
                    // Slot 5 follows the current drawing colour, slots 0..4 use their own slot
                    // colour, and library and close use a fixed grey.
                    val base = when {
                        i == 5 -> Color(colorArgb)
                        i in 0 until 5 -> Color(slots[i].color)
                        else -> Color(0xFF8A8A8A)
                    }
                    // Idle wedges stay near-white; the active one takes on its slot colour.
                    var fillTop = lerp(WedgeTop, lerp(base, Color.White, 0.14f), t)
                    var fillBottom = lerp(WedgeBottom, lerp(base, Color.Black, 0.10f), t)
                    // Darkens the held wedge by a further 7% on top of its idle or active blend.
                    if (pressed == i) {
                        fillTop = lerp(fillTop, Color.Black, 0.07f)
                        fillBottom = lerp(fillBottom, Color.Black, 0.07f)
                    }
                    val path = wedgePath(i, ri, ro)
                    // The gradient spans the whole ring's height rather than each wedge, so upper
                    // wedges come out lighter than lower ones and the shading runs continuously
                    // across them.
                    drawPath(path, Brush.verticalGradient(listOf(fillTop, fillBottom), startY = center.y - ro, endY = center.y + ro))
                    // The edge blends from the idle grey toward a 25% darker base colour as t
                    // rises.
                    drawPath(path, lerp(WedgeEdge, lerp(base, Color.Black, 0.25f), t), style = Stroke(width = 1.1f * density))
                    if (t < 1f) {
                        // Highlight along the outer rim of inactive wedges.
                        val r = ro - 1.2f * density
                        drawArc(
                            Color.White.copy(alpha = (1f - t) * 0.8f), start + 0.8f, 36f, false,
                            topLeft = Offset(center.x - r, center.y - r), size = Size(r * 2, r * 2),
                            style = Stroke(width = 1f * density),
                        )
                    }
                    if (i in 0 until 5 && t < 1f) {
                        // Slot colour hint along the inner rim of inactive brush wedges.
                        val r = ri + 3.2f * density
                        // 40 - 2.4 - 10 = 27.6 degrees. The start offset of 18.8 - 13.8 = 5
                        // degrees centres the ring on the wedge, and the alpha fades out as the
                        // wedge becomes active.
                        val ringSweep = SPAN - GAP - 10f
                        drawArc(
                            base.copy(alpha = 1f - t), start + (SPAN - GAP) / 2f - ringSweep / 2f, ringSweep, false,
                            topLeft = Offset(center.x - r, center.y - r), size = Size(r * 2, r * 2),
                            style = Stroke(width = 3.6f * density, cap = StrokeCap.Round),
                        )
                    }
                }

                // Hub with an embossed ring.
                drawCircle(
                    Brush.radialGradient(
                        0f to Color(0xFFE2E2E2), 0.55f to Color(0xFFD5D5D5), 1f to Color(0xFFC2C2C2),
                        center = center, radius = rc,
                    ),
                    radius = rc, center = center,
                )
                // Dark outer rim plus a lighter ring just inside it, giving the hub its raised
                // edge.
                drawCircle(Color(0xFFA8A8A8), rc, center, style = Stroke(width = 1.2f * density))
                drawCircle(Color.White.copy(alpha = 0.75f), rc - 1.6f * density, center, style = Stroke(width = 1f * density))

                // Icons and size labels, clipped to each wedge.
                for (i in 0 until SLOT_COUNT) {
                    val t = anims[i]
                    // Centre angle of wedge i, for example -140 for slot 0 and 100 for slot 6.
                    val mid = FIRST_ANGLE + i * SPAN + SPAN / 2f
                    val rad = Math.toRadians(mid.toDouble())
                    val iconColor = lerp(IconInk, Color.White, t)
                    val cell = 6f * density
                    // Sits 6dp inside the ring's mid radius: at density 1, (76 + 118) / 2 - 6 = 91
                    // px.
                    val iconR = (ri + ro) / 2f - cell
                    val x = center.x + cos(rad).toFloat() * iconR
                    val y = center.y + iconR * sin(rad).toFloat()
                    // Turns the icon along the wedge's tangent so it follows the ring.
                    val rot = tangentRot(mid)
                    val inset = 1.5f * density
                    // The 1.5dp inset keeps icons and labels off the wedge's edge stroke.
                    clipPath(wedgePath(i, ri + inset, ro - inset)) {
                        when {
                            i in 0 until 5 -> rotate(rot, Offset(x, y)) {
                                val w = (30 * density).roundToInt()
                                val h = (18 * density).roundToInt()
                                // Draws the 100 x 64 region at (130, 0) of the preview into a 30 x
                                // 18dp box. ColorFilter.tint defaults to SrcIn, so only the
                                // preview's alpha shape is kept, in iconColor.
                                drawImage(
                                    previews[i],
                                    srcOffset = IntOffset(130, 0),
                                    srcSize = IntSize(100, 64),
                                    dstOffset = IntOffset((x - w / 2f).roundToInt(), (y - h / 2f).roundToInt()),
                                    dstSize = IntSize(w, h),
                                    colorFilter = ColorFilter.tint(iconColor),
                                )
                            }
                            // Turned a further 28 degrees against the tangent.
                            i == 5 -> rotate(rot - 28f, Offset(x, y)) {
                                // Outlined pill with its left part filled.
                                val half = 11f * density
                                val topLeft = Offset(x - half, y - 5.5f * density)
                                val pill = Size(22f * density, half)
                                val corner = CornerRadius(3f * density, 3f * density)
                                drawRoundRect(iconColor, topLeft, pill, corner, style = Stroke(width = 2f * density))
                                // Limits the solid fill to the left 12dp of the 22dp pill.
                                clipRect(topLeft.x, topLeft.y, 12f * density + topLeft.x, topLeft.y + pill.height) {
                                    drawRoundRect(iconColor, topLeft, pill, corner)
                                }
                            }
                            // Four 6dp squares centred at ±4dp, for example the dx = -4 column
                            // spans -7..-1 dp, which leaves a 2dp gap. The grid is not rotated.
                            i == 6 -> {
                                for (dx in listOf(-4f, 4f)) {
                                    for (dy in listOf(-4f, 4f)) {
                                        drawRoundRect(
                                            Color(0xFF464646),
                                            Offset(x + (dx - 3f) * density, y + (dy - 3f) * density),
                                            Size(cell, cell),
                                            CornerRadius(1.3f * density, 1.3f * density),
                                        )
                                    }
                                }
                            }
                            else -> {
                                // s = 1 draws the top-left to bottom-right stroke and s = -1 draws
                                // the other diagonal. Each stroke spans 9dp.
                                for (s in listOf(1f, -1f)) {
                                    val a = density * 4.5f
                                    val b = s * 4.5f * density
                                    drawLine(
                                        Color(0xFF969696), Offset(x - a, y - b), Offset(x + a, y + b),
                                        strokeWidth = density * 2f, cap = StrokeCap.Round,
                                    )
                                }
                            }
                        }
                        // Only tool slots 0..5 carry a size label.
                        if (i in 0 until 6) {
                            val labelR = ro - density * 11f
                            val lx = center.x + cos(rad).toFloat() * labelR
                            val ly = center.y + sin(rad).toFloat() * labelR
                            val label = "%.1f".format(sizeOf(slots[i].sizeV))
                            textPaint.textSize = labelSize
                            textPaint.color = iconColor.toArgb()
                            // Shrink the label to fit the wedge's arc.
                            val maxWidth = labelR * Math.toRadians((SPAN - GAP).toDouble()).toFloat() - density * 12f
                            val measured = textPaint.measureText(label)
                            if (measured > maxWidth) {
                                // Scales the size proportionally, so a 70 px label against 58.2 px
                                // drops from 10 to about 8.3.
                                textPaint.textSize = textPaint.textSize * maxWidth / measured
                            }
                            val fm = textPaint.fontMetrics
                            val native = drawContext.canvas.nativeCanvas
                            // The native canvas is the one the Compose clip applies to, so labels
                            // stay clipped. save and restore keep the rotation from leaking into
                            // later slots.
                            native.save()
                            native.rotate(rot, lx, ly)
                            // ascent is negative, so shifting by half of ascent plus descent
                            // centres the glyphs vertically on ly.
                            native.drawText(label, lx, ly - (fm.ascent + fm.descent) / 2f, textPaint)
                            native.restore()
                        }
                    }
                }
            }

            // Hub: dragging it moves the whole wheel. Drag deltas come in the wheel's scaled local
            // pixels, so they are multiplied by the user scale to follow the finger in parent pixels.
            val activeSlot = slots.getOrNull(activeIndex)
            // 146dp is twice RC, so the hub stays inside the wedge ring. As a later child it
            // receives hub touches before the Box's tap detector.
            Box(
                Modifier.align(Alignment.Center).size(146.dp).clip(CircleShape)
                    .pointerInput(Unit) {
                        // pos is a state read inside the lambda, so each delta builds on the
                        // latest position even though the detector never restarts.
                        detectDragGestures { change, drag ->
                            change.consume()
                            pos = IntOffset(pos.x + (drag.x * curZoom).roundToInt(), pos.y + (drag.y * curZoom).roundToInt())
                        }
                    },
            ) {
                // Size readout: tap toggles its precision popup, horizontal drag adjusts.
                Row(
                    Modifier.align(Alignment.TopCenter).offset(y = 23.dp).tapDrag(
                        { precision = if (precision == PrecisionKind.SIZE) null else PrecisionKind.SIZE },
                        { curSizeDelta(it / 240f) },
                    ),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Canvas(Modifier.size(12.dp, 10.dp)) {
                        for (lineY in listOf(size.height * 0.28f, size.height * 0.72f)) {
                            drawLine(Ink, Offset(0f, lineY), Offset(size.width, lineY), strokeWidth = density * 2f, cap = StrokeCap.Round)
                        }
                    }
                    // If activeIndex has no slot, this falls back to sizeOf(0), which shows "1.0
                    // pts".
                    Text(
                        "%.1f pts".format(sizeOf(activeSlot?.sizeV ?: 0f)),
                        color = Ink,
                        fontSize = 13.sp,
                        maxLines = 1,
                        style = BoldStyle,
                    )
                }

                // Centred in the hub and lifted 2dp. It switches to Accent when accent is set and
                // forwards taps, drag positions and drops to the caller.
                ColorDropSwatch(
                    Color(colorArgb), 54.dp, if (accent) Accent else Color.White, CircleShape,
                    onColorTap, onDragPos, onDrop, true,
                    Modifier.align(Alignment.Center).offset(y = (-2).dp),
                )

                // Stabilizer readout: tap toggles its precision popup, horizontal drag adjusts.
                Column(
                    Modifier.align(Alignment.TopStart).offset(x = 24.dp, y = 96.dp).width(40.dp)
                        .tapDrag(
                            { precision = if (precision == PrecisionKind.STABILIZER) null else PrecisionKind.STABILIZER },
                            { curStabilizer(it / 200f) },
                        ),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // A 20 x 12dp wave icon above the percentage.
                    Canvas(Modifier.size(20.dp, 12.dp)) { drawStabilizerIcon() }
                    Text(
                        "${(stabilizer * 100).roundToInt()}%",
                        color = Ink,
                        fontSize = 11.sp,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                        style = BoldStyle,
                    )
                }

                // Opacity readout: tap toggles its precision popup, horizontal drag adjusts.
                Column(
                    Modifier.align(Alignment.TopStart).offset(x = 82.dp, y = 96.dp).width(40.dp)
                        .tapDrag(
                            { precision = if (precision == PrecisionKind.OPACITY) null else PrecisionKind.OPACITY },
                            { curOpacity(it / 200f) },
                        ),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Canvas(Modifier.size(16.dp, 12.dp)) { drawOpacityIcon() }
                    Text(
                        "${(opacity * 100).roundToInt()}%",
                        color = Ink,
                        fontSize = 11.sp,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                        style = BoldStyle,
                    )
                }
            }

            // Scale grip: dragging it resizes the wheel.
            Box(
                Modifier.align(Alignment.BottomEnd).offset(x = (-2).dp, y = (-2).dp).size(24.dp)
                    .shadow(3.dp, CircleShape)
                    .clip(CircleShape)
                    .background(Color(0xFFF4F4F4))
                    .border(1.dp, WedgeEdge, CircleShape)
                    .pointerInput(Unit) {
                        // Summing x and y makes a down-right drag grow the wheel and an up-left
                        // drag shrink it. Dividing by dpPx makes it density-independent: a 48dp
                        // drag to the right reports 0.1.
                        detectDragGestures { c, drag -> c.consume(); curScale((drag.x + drag.y) / (dpPx * 480f)) }
                    },
                contentAlignment = Alignment.Center,
            ) {
                Canvas(Modifier.size(12.dp)) {
                    val inset = 2f * density
                    val stroke = 1.6f * density
                    // a and b are the bottom-left and top-right ends of the diagonal. Each gets
                    // two 4dp strokes pointing inward along the axes, forming arrowheads at both
                    // ends.
                    val a = Offset(inset, size.height - inset)
                    val b = Offset(size.width - inset, inset)
                    drawLine(IconInk, a, b, strokeWidth = stroke, cap = StrokeCap.Round)
                    for ((p, s) in listOf(a to 1f, b to -1f)) {
                        val len = s * 4f * density
                        drawLine(IconInk, p, Offset(p.x + len, p.y), strokeWidth = stroke, cap = StrokeCap.Round)
                        drawLine(IconInk, p, Offset(p.x, p.y - len), strokeWidth = stroke, cap = StrokeCap.Round)
                    }
                }
            }
        }

        // Copied to a local so it can be smart-cast; the delegated var cannot be.
        val kind = precision
        if (kind != null) {
            // Shows the active slot's raw size value (0 without a slot) and is shifted 100dp left
            // so it overlaps the wheel after the Row places it.
            PrecisionPopup(
                kind, slots.getOrNull(activeIndex)?.sizeV ?: 0f, opacity, stabilizer,
                onSizeSet, onOpacitySet, onStabilizerSet,
                Modifier.offset(x = (-100).dp),
            )
        }
    }
}

/**
 * Quadratic mapping from a 0..1 slider value to points: 0 gives 1, 0.5 gives 50.75 and 1 gives
 * 200, so small sizes get finer steps.
 */
fun sizeOf(v: Float): Float = 199f * v * v + 1f

/** Maps a canvas-local point to the wedge slot it lies in, or -1 outside the ring of wedges. */
internal fun slotAt(center: Offset, riPx: Float, roPx: Float, point: Offset): Int {
    val dx = point.x - center.x; val dy = point.y - center.y
    val r = hypot(dx, dy)
    // Both radius bounds are inclusive, so a touch exactly on either edge still counts.
    if (r < riPx || r > roPx) return -1
    val deg = Math.toDegrees(atan2(dy, dx).toDouble()).toFloat()
    // atan2 yields -180..180, and only the half-open -160..160 range holds wedges; a point
    // straight left at 180 is rejected.
    if (deg < FIRST_ANGLE || deg >= FIRST_ANGLE + SLOT_COUNT * SPAN) return -1
    // A point straight above the centre at -90 gives (-90 + 160) / 40 = 1.75, which is slot 1.
    // coerceIn guards against float rounding at the boundaries.
    return ((deg - FIRST_ANGLE) / SPAN).toInt().coerceIn(0, SLOT_COUNT - 1)
}

// A tap on another tool slot selects it; a tap on the active slot or a long press assigns it.
private fun activate(active: Int, onSelect: (Int) -> Unit, onAssign: (Int) -> Unit, onLibrary: () -> Unit, onClose: () -> Unit, i: Int, longPress: Boolean) = when {
    // The long-press caller passes only 0..5, so library (6) and close (7) are reached by taps
    // alone.
    i in 0 until 6 -> if (!longPress && i != active) onSelect(i) else onAssign(i)
    i == 6 -> onLibrary()
    i == 7 -> onClose()
    else -> Unit
}

/**
 * The label rotation is the slot's mid angle plus 90. For slot 0 at -140 that gives -50. For slot
 * 4 at 20, 110 falls in the lower half and becomes 290.
 */
private fun tangentRot(midDeg: Float): Float {
    val rot = 90f + midDeg
    // Keep labels on the lower half upright.
    return if (midDeg > 0f && midDeg < 180f) rot + 180f else rot
}

/**
 * The tap and the horizontal drag use separate detectors. Once the drag passes touch slop it
 * consumes the changes, and detectTapGestures then drops that gesture, so a drag does not also
 * toggle the popup.
 */
private fun Modifier.tapDrag(onTap: () -> Unit, onDelta: (Float) -> Unit): Modifier =
    pointerInput(Unit) { detectTapGestures(onTap = { onTap() }) }.dragValue(onDelta)

/**
 * Reports each horizontal delta in the element's local pixels and consumes it so parents such as
 * the hub drag do not also move.
 */
private fun Modifier.dragValue(onDelta: (Float) -> Unit): Modifier =
    pointerInput(Unit) { detectHorizontalDragGestures { change, delta -> change.consume(); onDelta(delta) } }

/**
 * A 34dp round button. When disabled it turns grey, loses its click and has a smaller shadow;
 * flipped mirrors the arrow and selects the redo label instead of the undo label.
 */
@Composable
private fun WheelArrow(enabled: Boolean, flipped: Boolean, onClick: () -> Unit) {
    Box(
        Modifier
            .size(34.dp)
            .shadow(if (enabled) 4.dp else 1.dp, CircleShape)
            .clip(CircleShape)
            .background(Brush.verticalGradient(listOf(Color(0xFFFCFCFC), Color(0xFFEDEDED))))
            .border(1.dp, WedgeEdge, CircleShape)
            .clickable(enabled = enabled, onClick = onClick)
            .semantics { contentDescription = I18n.tr(if (flipped) "Yinele" else "Geri al") },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(34.dp)) {
            val arrowColor = if (enabled) IconInk else Color(0xFFB0B0B0)
            val direction = if (flipped) -1f else 1f
            // The centre is dropped 1dp so the arc and its head sit visually centred.
            val c = Offset(size.width / 2f, size.height / 2f + 1f * density)
            val radius = 7.5f * density
            val body = Path()
            // Walks from 10 down to -170 degrees in 6-degree steps, 31 points, ending exactly at
            // -170. With y down this traces the upper arc from right to left; direction mirrors x
            // for redo.
            var angle = 10
            var started = false
            while (angle >= -170) {
                val rad = Math.toRadians(angle.toDouble())
                val x = c.x + direction * cos(rad).toFloat() * radius
                val y = c.y + sin(rad).toFloat() * radius
                if (started) body.lineTo(x, y) else { body.moveTo(x, y); started = true }
                angle -= 6
            }
            drawPath(body, arrowColor, style = Stroke(width = 2.3f * density, cap = StrokeCap.Round, join = StrokeJoin.Round))

            val tipAngle = Math.toRadians(-170.0)
            val tip = Offset(
                c.x + direction * cos(tipAngle).toFloat() * radius,
                c.y + sin(tipAngle).toFloat() * radius,
            )
            // This is the direction of travel at the tip: the negative derivative of the point
            // with respect to angle, since the angle decreases along the path. At -170 it points
            // mostly down, so the head continues the arc.
            val tangent = Offset(direction * sin(tipAngle).toFloat(), -cos(tipAngle).toFloat())
            val normal = Offset(-tangent.y, tangent.x)
            // Triangle with its point 5.5dp ahead of the tip and its base corners 4.2dp to either
            // side along the normal.
            val head = Path().apply {
                moveTo(tip.x + tangent.x * 5.5f * density, tip.y + tangent.y * 5.5f * density)
                lineTo(tip.x + normal.x * 4.2f * density, tip.y + normal.y * 4.2f * density)
                lineTo(tip.x - normal.x * 4.2f * density, tip.y - normal.y * 4.2f * density)
                close()
            }
            drawPath(head, arrowColor)
        }
    }
}

private fun DrawScope.drawStabilizerIcon() {
    // One full sine period across the icon.
    val p = Path()
    // 25 samples from 2dp in from the left edge to 2dp in from the right edge, with an amplitude
    // of 3.6dp.
    for (k in 0..24) {
        val t = k / 24f
        val x = density * 2f + (size.width - density * 4f) * t
        val y = size.height / 2f + sin(t * 2.0 * PI).toFloat() * 3.6f * density
        if (k == 0) p.moveTo(x, y) else p.lineTo(x, y)
    }
    drawPath(p, Ink, style = Stroke(width = 2.2f * density, cap = StrokeCap.Round, join = StrokeJoin.Round))
}

private fun DrawScope.drawOpacityIcon() {
    // Outlined circle with its right half filled.
    val r = size.height / 2f - density * 1f
    val c = Offset(size.width / 2f, size.height / 2f)
    drawCircle(Ink, r, c, style = Stroke(width = 1.8f * density))
    // Starting at -90 (top) and sweeping 180 clockwise with useCenter draws a filled wedge over
    // the right half.
    drawArc(Ink, -90f, 180f, true, Offset(c.x - r, c.y - r), Size(r * 2, r * 2))
}
