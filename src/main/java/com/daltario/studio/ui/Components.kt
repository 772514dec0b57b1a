/*
 * Shared Compose building blocks for a tool UI: colour constants, a translucent floating panel,
 * tool buttons with their icons, and an animated liquid vertical slider. ToolButton publishes its
 * tint through LocalContentColor, and the icons read it: EraserIcon passes it to RubberEraser's
 * Canvas, and ToolIcon relies on Icon's default tint. In VerticalSlider, a tap or drag is turned
 * into a 0..1 value and reported through onValueChange. The caller then feeds that value back in,
 * where it is spring-animated into the drawn level. A frame loop advances the wave, bubble and
 * foam clocks, and reading them in the Canvas causes a redraw on every frame.
 */
package com.daltario.studio.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.sin
import kotlinx.coroutines.delay

val BarColor = Color(0xFF1C1C1E)
val PanelColor = Color(0xF21C1C1E)
val TrackColor = Color(0xFF2C2C2E)
val HandleColor = Color(0xFFB0B0B0)
val Accent = Color(0xFF3D8BFF)
/**
 * Held as packed ARGB Ints rather than Color, the same form that VerticalSlider's color parameter
 * takes before it wraps it with Color(Int).
 */
val quickPalette = listOf(
    0xFF000000.toInt(), 0xFF8B1E1E.toInt(), 0xFFE53935.toInt(),
    0xFFFB8C00.toInt(), 0xFFFDD835.toInt(), 0xFF43A047.toInt(),
    0xFF1E88E5.toInt(), 0xFF5E35B1.toInt(), 0xFFFFFFFF.toInt()
)

/** Rounded, shadowed container for floating panels. */
@Composable
fun FloatingPanel(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(12.dp),
    content: @Composable () -> Unit
) {
    // The white contentColor makes text and icons placed inside the panel default to white unless
    // they set their own colour.
    Surface(
        modifier = modifier,
        shape = shape,
        color = PanelColor,
        contentColor = Color.White,
        tonalElevation = 0.dp,
        shadowElevation = 6.dp,
        content = content
    )
}

/**
 * A square clickable cell that tints its content; the disabled state takes priority over the
 * selected state for the tint, but the accent background depends only on selected, so a selected
 * disabled button is greyed while keeping its highlight.
 */
@Composable
fun ToolButton(
    selected: Boolean,
    enabled: Boolean = true,
    size: Dp = 32.dp,
    onClick: () -> Unit,
    content: @Composable () -> Unit
) {
    val contentColor = when {
        !enabled -> Color(0x55FFFFFF)
        selected -> Accent
        else -> Color.White
    }
    Box(
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) Accent.copy(alpha = 0.22f) else Color.Transparent)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Anything inside that draws with LocalContentColor, such as Icon's default tint or
        // EraserIcon, picks up the tint chosen above.
        CompositionLocalProvider(LocalContentColor provides contentColor) {
            content()
        }
    }
}

/**
 * Reads LocalContentColor during composition, so inside a ToolButton the glyph follows the enabled
 * and selected tint.
 */
@Composable
fun EraserIcon() = RubberEraser(18.dp, LocalContentColor.current)

/** The eraser glyph at a given size and colour. */
@Composable
fun RubberEraser(glyph: Dp, color: Color) {
    // The rotation pivots on the canvas centre, and the rectangle is centred: 10% to 90% of the
    // width and 30% to 70% of the height. At 18dp this gives a 14.4dp by 7.2dp outline.
    Canvas(modifier = Modifier.size(glyph)) {
        rotate(-45f) {
            val w = size.width * 0.8f
            val h = size.height * 0.4f
            val topLeft = Offset(size.width * 0.1f, size.height * 0.3f)
            drawRoundRect(
                color,
                topLeft = topLeft,
                size = androidx.compose.ui.geometry.Size(w, h),
                cornerRadius = CornerRadius(3.dp.toPx()),
                style = Stroke(width = 2.dp.toPx())
            )
            // A solid band over the first 38% of the outline's length (about 5.5dp at 18dp) marks
            // one end of the eraser.
            drawRect(color, topLeft = topLeft, size = androidx.compose.ui.geometry.Size(w * 0.38f, h))
        }
    }
}

/**
 * A vertical slider drawn as liquid filled up to the value: the surface flows in waves,
 * bubbles rise in it, foam drifts on top, and the level is spring-animated.
 * While dragging, the waves grow stronger.
 */
@Composable
fun VerticalSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    label: (Float) -> String,
    height: Dp,
    modifier: Modifier = Modifier,
    color: Int = 0xFF3D8BFF.toInt()
) {
    // Starts at 1f so the division in the gesture handlers is safe before the first measure; after
    // that it holds the track height in pixels, the same units as the pointer positions.
    var trackHeight by remember { mutableFloatStateOf(1f) }
    var dragging by remember { mutableStateOf(false) }
    // The pointerInput blocks are keyed on Unit and never restart, so without this they would keep
    // calling the first onValueChange they captured.
    val onChange by rememberUpdatedState(onValueChange)
    val liquidColor = Color(color)

    // Bouncy fill level so flood-from-below settles with a spring.
    val level by animateFloatAsState(
        targetValue = value.coerceIn(0f, 1f),
        animationSpec = spring(dampingRatio = 0.6f, stiffness = 300f),
        label = "liquid"
    )

    var phase by remember { mutableFloatStateOf(0f) }
    var bubbleT by remember { mutableFloatStateOf(0f) }

    // Whenever the value changes, the surface "wakes up" for a moment, then settles
    // again until the next change or drag.
    var awake by remember { mutableStateOf(false) }
    // Each new value cancels the running effect and starts a new one, so awake stays true through
    // rapid changes and turns false 1.6 s after the last change.
    androidx.compose.runtime.LaunchedEffect(value) {
        awake = true
        delay(1600)
        awake = false
    }
    val act = awake || dragging
    // Rises to full activity in 250 ms and falls back over 1400 ms, so the waves calm down slowly.
    val activity by animateFloatAsState(
        if (act) 1f else 0f,
        if (act) tween(250) else tween(1400),
        label = "liquidAct"
    )

    var foamT by remember { mutableFloatStateOf(0f) }
    // Runs for as long as the slider is composed. The first frame only records a timestamp, and dt
    // is capped at 0.1 s so a stall does not make the animation jump; at 60 fps and full activity,
    // phase advances about 3.5 × 0.0167 ≈ 0.058 rad per frame.
    LaunchedEffect(Unit) {
        var last = 0L
        while (true) {
            withFrameNanos { t ->
                if (last != 0L) {
                    val dt = ((t - last) / 1_000_000_000f).coerceAtMost(0.1f)
                    // Continuous flow (slow ambient → brisk while active),
                    // bubbles always rising gently, foam drifting.
                    // Wrapped at 20π, a whole number of turns for both phase and phase × 1.7,
                    // so the second wave does not jump at the wrap.
                    phase = (phase + (1.1f + activity * 2.4f) * dt) % (20f * Math.PI.toFloat())
                    // Both bubbleT and foamT wrap back to zero: bubbleT at 1, which is one full
                    // cycle of a bubble's rise, and foamT at 1000.
                    bubbleT = (bubbleT + (0.16f + activity * 0.2f) * dt) % 1f
                    foamT = (foamT + dt) % 1000f
                }
                last = t
            }
        }
    }

    // The caller's modifier goes on this outer 30dp-wide box; the track inside sets its own
    // height.
    Box(modifier.width(30.dp), contentAlignment = Alignment.TopStart) {
        Box(
            Modifier
                .width(30.dp)
                .height(height)
                .clip(RoundedCornerShape(15.dp))
                .background(TrackColor)
                .border(1.5.dp, Color(0x33FFFFFF), RoundedCornerShape(15.dp))
                .onSizeChanged { trackHeight = it.height.toFloat() }
                .pointerInput(Unit) {
                    // The y coordinate is inverted so that the top of the track means 1. For
                    // example, with a track height of 300 px, a tap at y = 75 gives 1 − 0.25 =
                    // 0.75, and the clamp covers positions outside the track.
                    detectTapGestures { o ->
                        onChange((1f - o.y / trackHeight).coerceIn(0f, 1f))
                    }
                }
                .pointerInput(Unit) {
                    // Each drag move is consumed so that enclosing scrollers do not also handle
                    // it, and the dragging flag raises both activity and wave height.
                    detectVerticalDragGestures(
                        onDragStart = { o ->
                            dragging = true
                            onChange((1f - o.y / trackHeight).coerceIn(0f, 1f))
                        },
                        onDragEnd = { dragging = false },
                        onDragCancel = { dragging = false },
                        onVerticalDrag = { change, _ ->
                            change.consume()
                            onChange((1f - change.position.y / trackHeight).coerceIn(0f, 1f))
                        }
                    )
                },
            contentAlignment = Alignment.TopStart
        ) {
            Canvas(Modifier.matchParentSize()) {
                val w = size.width
                val h = size.height
                // The liquid top in pixels from the top edge; for example, level 0.75 on a 300 px
                // track puts it at y = 75.
                val surfaceY = (1f - level) * h
                // Wave amplitude grows with activity, more so while dragging.
                val waveAmp = ((if (dragging) 3.2f else 2.4f) * activity + 0.35f).dp.toPx()
                val waves = 2f * kotlin.math.PI.toFloat()

                // The first sine makes one period across the width and the second makes two
                // periods at 35% of the height, so the surface is not a plain sine.
                fun surfaceAt(x: Float): Float {
                    val a = x / w * waves
                    return surfaceY +
                        sin(phase + a) * waveAmp +
                        sin(phase * 1.7f + a * 2f) * waveAmp * 0.35f
                }

                // Liquid body, filled with a vertical gradient.
                val liquid = Path().apply {
                    // The outline runs up the left edge, along the surface in 2 px steps, and down
                    // the right edge; close() then joins it back along the bottom.
                    moveTo(0f, h)
                    lineTo(0f, surfaceAt(0f))
                    var x = 0f
                    while (x <= w) {
                        lineTo(x, surfaceAt(x))
                        x += 2f
                    }
                    lineTo(w, h)
                    close()
                }
                // The gradient starts at the resting surface line, so the colour is most opaque
                // near the top and fades to 0.6 alpha at the bottom.
                drawPath(
                    liquid,
                    Brush.verticalGradient(
                        listOf(liquidColor.copy(alpha = 0.95f), liquidColor.copy(alpha = 0.6f)),
                        startY = surfaceY, endY = h
                    )
                )

                // Bubbles and foam are drawn only once the liquid is more than 8dp deep.
                val fill = (h - surfaceY).coerceAtLeast(0f)
                if (fill > 8.dp.toPx()) {
                    // Bubbles rise in the liquid, drifting a little as they go.
                    repeat(7) { i ->
                        val t = (bubbleT * (0.8f + (i % 4) * 0.1f) + i * 0.143f) % 1f
                        // A bubble starts at the bottom at t = 0 and reaches the resting surface
                        // at t = 1. Its speed factor depends on i % 4, and the i × 0.143 offset
                        // staggers the bubbles; for example, i = 2 rises at 1.0× and starts 0.286
                        // of the way along its cycle.
                        val by = h - t * fill
                        // This spreads the bubbles across 28% to 78% of the width; for example, i
                        // = 1 gives 37 % 10 = 7, so 0.7, and i = 2 gives 74 % 10 = 4, so 0.4.
                        val swayFrac = (i * 37 % 10) / 10f
                        val bx = w * (0.28f + swayFrac * 0.5f) +
                            kotlin.math.sin(t * 9f + i * 1.7f) * 2.2f.dp.toPx()
                        // A bubble is hidden once it comes within 3dp of the wavy surface, so
                        // bubbles vanish just before they reach the top.
                        if (by > surfaceAt(bx) + 3.dp.toPx()) {
                            // The base radius is 1.2, 2.0 or 2.8dp depending on i % 3. It scales
                            // from 0.7× to 1.2× while the alpha fades from 0.4 to 0.12 as the
                            // bubble rises.
                            val rr = (1.2f + (i % 3) * 0.8f).dp.toPx() * (0.7f + t * 0.5f)
                            drawCircle(
                                Color.White.copy(alpha = (1f - t * 0.7f) * 0.4f),
                                rr,
                                Offset(bx, by)
                            )
                        }
                    }

                    // Foam specks along the surface: rising slightly, growing, then fading.
                    repeat(9) { i ->
                        val life = (foamT * (0.55f + (i % 5) * 0.07f) + i * 0.37f) % 1f
                        // Spreads the specks across 12% to 88% of the width; for example, i = 1
                        // gives 53 % 9 = 8, so a spread of 1.0, which is the right end.
                        val spread = (i * 53 % 9) / 8f
                        val fx = w * (0.12f + spread * 0.76f) +
                            sin(foamT * 0.8f + i) * 1.5f.dp.toPx()
                        // This offset increases y, so over its life a speck moves up to 2dp
                        // further below the surface line.
                        val rise = life * 2.dp.toPx()
                        // Equals 0 at the start and end of a speck's life and 1 at its midpoint,
                        // which drives both the radius and the alpha.
                        val grow = sin(life * Math.PI).toFloat()
                        // The peak radius ranges from 0.8dp to 2.7dp, since i × 7 % 4 takes values
                        // 0 to 3.
                        val fr = (0.8f + (i * 7 % 4) * 1.9f / 3f).dp.toPx() * grow
                        // Skips specks whose radius is near zero, at the very start and end of
                        // their life.
                        if (fr > 0.1f) {
                            val fy = surfaceAt(fx) + 1.5f.dp.toPx() + rise
                            drawCircle(Color.White.copy(alpha = grow * 0.55f), fr, Offset(fx, fy))
                            // A brighter thin ring over the translucent fill gives each speck an
                            // edge.
                            drawCircle(
                                Color.White.copy(alpha = grow * 0.9f), fr, Offset(fx, fy),
                                style = Stroke(width = 0.7f.dp.toPx())
                            )
                        }
                    }
                }

                // A soft highlight running down the side.
                drawRoundRect(
                    Color.White.copy(alpha = 0.18f),
                    topLeft = Offset(w * 0.16f, 6.dp.toPx()),
                    size = androidx.compose.ui.geometry.Size(w * 0.14f, h - 12.dp.toPx()),
                    cornerRadius = CornerRadius(w * 0.07f)
                )
            }
        }
    }
}

/**
 * Gives icons the same 18dp size as EraserIcon; Icon's default tint comes from LocalContentColor,
 * so ToolButton's colouring applies.
 */
@Composable
fun ToolIcon(vector: ImageVector, contentDescription: String?) {
    Icon(vector, contentDescription, modifier = Modifier.size(18.dp))
}
