/*
 * Draws a full-screen animated loading screen on one Canvas, laid out in a fixed design frame of
 * DW by DH units that is scaled to cover the screen. The caller passes progress and a status key.
 * Progress fills a bar and a rounded percentage, and status goes through I18n.tr into the caption.
 * An 800 ms entrance value (enter) fades in and grows the logo and text, while two looping
 * transitions drive the spark twinkle, the logo bobbing and a shimmer across the bar. SplashShapes
 * parses its path data once and is remembered, so no parsing happens per frame.
 */
package com.daltario.studio.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer

import com.daltario.studio.DemoGuard

import kotlin.math.PI
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Width and height of the design frame. Every hard-coded coordinate below is in these units before
 * scaling.
 */
private const val DW = 1672f
private const val DH = 941f
private val Blue = Color(0xFF4AA0FF)
private val Purple = Color(0xFF8B5CFF)
private val Pink = Color(0xFFFF3D8B)
/**
 * Turns SVG-style path data into a Compose Path. Malformed data fails here, when SplashShapes is
 * built.
 */
private fun parse(d: String) = PathParser().parsePathString(d).toPath()

/**
 * Holds every vector shape as an already-parsed Path. The drop, stem and d shapes are drawn in
 * logo space, and the sparks are drawn in design space.
 */
private class SplashShapes {
    val drop = parse("M355 214C355 214 288 286 288 330A67 67 0 0 0 422 330C422 286 355 214 355 214Z")
    val dropShine = parse("M326 318C326 296 340 274 352 258C336 280 322 302 326 330Z")
    val stem = parse("M355 400A55 55 0 0 1 410 455V719A55 55 0 0 1 300 719V455A55 55 0 0 1 355 400Z")
    val d = parse("M550 302H640C790 302 856 400 856 512C856 624 790 722 640 722H550Z")
    val sparks = listOf(
        "M305 248 C310.44 276.56 310.44 276.56 339 282 C310.44 287.44 310.44 287.44 305 316 C299.56 287.44 299.56 287.44 271 282 C299.56 276.56 299.56 276.56 305 248 Z",
        "M1380 371 C1385.44 399.56 1385.44 399.56 1414 405 C1385.44 410.44 1385.44 410.44 1380 439 C1374.56 410.44 1374.56 410.44 1346 405 C1374.56 399.56 1374.56 399.56 1380 371 Z",
        "M177 470 C180.2 486.8 180.2 486.8 197 490 C180.2 493.2 180.2 493.2 177 510 C173.8 493.2 173.8 493.2 157 490 C173.8 486.8 173.8 486.8 177 470 Z",
        "M1400 641 C1402.56 654.44 1402.56 654.44 1416 657 C1402.56 659.56 1402.56 659.56 1400 673 C1397.44 659.56 1397.44 659.56 1384 657 C1397.44 654.44 1397.44 654.44 1400 641 Z",
        "M1462 295 C1466.8 320.2 1466.8 320.2 1492 325 C1466.8 329.8 1466.8 329.8 1462 355 C1457.2 329.8 1457.2 329.8 1432 325 C1457.2 320.2 1457.2 320.2 1462 295 Z",
        "M1205 176 C1207.24 187.76 1207.24 187.76 1219 190 C1207.24 192.24 1207.24 192.24 1205 204 C1202.76 192.24 1202.76 192.24 1191 190 C1202.76 187.76 1202.76 187.76 1205 176 Z",
    ).map { parse(it) }
}

@Composable
fun SplashScreen(progress: Float, status: String, modifier: Modifier = Modifier) {
    // Remembered so the path strings are parsed only on the first composition, not on every
    // recomposition or frame.
    val shapes = remember { SplashShapes() }
    val enter = remember { Animatable(0f) }
    // Keyed on Unit, so the entrance runs once per time this enters composition. Reading
    // enter.value inside the Canvas lambda makes each animation frame redraw.
    LaunchedEffect(Unit) { enter.animateTo(1f, tween(800, easing = FastOutSlowInEasing)) }
    val infinite = rememberInfiniteTransition("splash")
    // Both loops restart at 0 after reaching 1. A 3200 ms phase drives twinkle and bobbing, and a
    // 1400 ms shimmer drives the bar highlight.
    val phase by infinite.animateFloat(0f, 1f, infiniteRepeatable(tween(3200, easing = LinearEasing), RepeatMode.Restart), label = "phase")
    val shimmer by infinite.animateFloat(0f, 1f, infiniteRepeatable(tween(1400, easing = LinearEasing), RepeatMode.Restart), label = "shimmer")
    val textMeasurer = rememberTextMeasurer()

    Canvas(modifier.fillMaxSize()) {
        // Scale the DW x DH design so it covers the canvas, centered.
        val s = max(size.width / DW, size.height / DH)
        // Negative when the scaled frame is wider than the canvas. With the numbers above, ox =
        // (1080 - 3411.5) / 2 ≈ -1166 and oy = 0.
        val ox = (size.width - DW * s) / 2f
        val oy = (size.height - DH * s) / 2f
        fun cx(v: Float) = ox + v * s
        fun cy(v: Float) = oy + v * s

        val background = Brush.radialGradient(
            0f to Color(0xFF3A2F52),
            0.55f to Color(0xFF1D1728),
            1f to Color(0xFF0D0A12),
            center = Offset(size.width * 0.30f, size.height * 0.20f),
            radius = max(size.width, size.height) * 1.05f,
        )
        // The background and the two corner glows use the real canvas size, so they fill the
        // screen however much of the design frame is cropped.
        drawRect(background)

        val blueGlow = Brush.radialGradient(
            0f to Blue.copy(alpha = 0.22f), 1f to Color.Transparent,
            center = Offset.Zero, radius = max(size.width, size.height) * 0.55f,
        )
        drawCircle(blueGlow, max(size.width, size.height) * 0.55f, Offset.Zero)
        val pinkGlow = Brush.radialGradient(
            0f to Pink.copy(alpha = 0.22f), 1f to Color.Transparent,
            center = Offset(size.width, size.height), radius = max(size.width, size.height) * 0.55f,
        )
        drawCircle(pinkGlow, max(size.width, size.height) * 0.55f, Offset(size.width, size.height))
        val purpleGlow = Brush.radialGradient(
            0f to Purple.copy(alpha = 0.35f * enter.value), 1f to Color.Transparent,
            center = Offset(size.width / 2f, oy + 335f * s), radius = 330f * s,
        )
        drawCircle(purpleGlow, 330f * s, Offset(size.width / 2f, oy + 335f * s))

        // Inside this block all drawing uses raw design coordinates, because the translate and
        // scale reproduce cx/cy.
        withTransform({ translate(ox, oy); scale(s, s, Offset.Zero) }) {
            shapes.sparks.forEachIndexed { i, spark ->
                val tw = 0.5f + 0.5f * sin(2.0 * PI * (phase + i / 6f)).toFloat()
                drawPath(spark, Color(0xFFB9A4FF).copy(alpha = 0.7f * tw * enter.value))
            }

            // Moves the logo up and down by up to 5 design units, once per phase cycle.
            val floatOffset = sin(2.0 * PI * phase).toFloat() * 5f
            // Grows the logo from 0.414 at enter = 0 to 0.46 at enter = 1.
            val logoScale = 0.46f * (0.9f + 0.1f * enter.value)
            // The translate keeps logo point (604, 494) pinned at design point (836, 330) as the
            // scale changes. At scale 0.46, 604 * 0.46 + 558.16 = 836.
            withTransform({ translate(836f - 604f * logoScale, 330f - 494f * logoScale + floatOffset); scale(logoScale, logoScale, Offset.Zero) }) {
                val gradient = Brush.linearGradient(listOf(Blue, Purple, Pink), start = Offset(498f, 250f), end = Offset(908f, 774f))
                // The third argument is alpha, so every logo part fades in with enter.
                drawPath(shapes.stem, Brush.verticalGradient(listOf(Color.White, Color(0xFFD9D2EC)), 400f, 774f), enter.value)
                drawPath(shapes.drop, Brush.linearGradient(listOf(Blue, Purple, Pink), Offset(288f, 214f), Offset(422f, 397f)), enter.value)
                drawPath(shapes.dropShine, Color.White.copy(alpha = 0.55f), enter.value)
                // Drawn as an outline, not filled. The 104-unit stroke is about 48 design units
                // after the 0.46 scale.
                drawPath(shapes.d, gradient, alpha = enter.value, style = Stroke(width = 104f, cap = StrokeCap.Round, join = StrokeJoin.Round))
                drawCircle(Pink, 15f, Offset(950f, 300f), enter.value)
                drawCircle(Color(0xFFFF6AA6), 8f, Offset(975f, 352f), enter.value)
                drawCircle(Purple, 6f, Offset(930f, 248f), enter.value)
            }

            val barX = 590f
            val barY = 775f
            val barW = 492f
            val barH = 22f
            drawRoundRect(Color(0xFF2B2438), Offset(barX, barY - barH / 2f), Size(barW, barH), CornerRadius(barH / 2f))
            // Progress is clamped to 0..1, and the fill never gets narrower than the bar height.
            // At progress 0 it shows a 22-unit round cap, and at 0.5 it is 246 wide.
            val fillW = (progress.coerceIn(0f, 1f) * barW).coerceAtLeast(barH)
            val clip = Path().apply { addRoundRect(RoundRect(barX, barY - barH / 2f, barX + fillW, barY + barH / 2f, CornerRadius(barH / 2f))) }
            // The gradient spans the full bar width rather than the fill, so colors stay in place
            // as the fill grows instead of stretching.
            drawPath(clip, Brush.horizontalGradient(listOf(Blue, Purple, Pink), startX = barX, endX = barX + barW))
            // Sweeps a 120-wide band from barX - 120 to barX + fillW + 120. It starts and ends
            // fully outside the fill, so it enters and leaves smoothly.
            val shimmerX = barX - 120f + (fillW + 240f) * shimmer
            // Clipping to the fill shape keeps the shimmer inside the rounded filled part only.
            clipPath(clip) {
                drawRect(Brush.horizontalGradient(listOf(Color.Transparent, Color.White.copy(alpha = 0.45f), Color.Transparent), shimmerX, shimmerX + 120f), Offset(shimmerX, barY - barH / 2f), Size(120f, barH))
            }
        }

        val title = "Inky Draw"
        // Text is measured on every draw. The font size is the design size times s, turned into sp
        // through the draw scope's density.
        val titleLayout = textMeasurer.measure(title, TextStyle(color = Color.White.copy(alpha = enter.value), fontSize = (104f * s).toSp(), fontWeight = FontWeight.ExtraBold))
        // Centers the title vertically on design y 585 by subtracting half its measured height.
        val titleTop = cy(585f) - titleLayout.size.height / 2f
        drawText(titleLayout, topLeft = Offset(cx(836f) - titleLayout.size.width / 2f, titleTop))

        // The subtitle gains a suffix whenever DemoGuard.enabled is true.
        val subtitle = if (DemoGuard.enabled) "Studio \u00b7 DEMO" else "Studio"
        val subtitleLayout = textMeasurer.measure(subtitle, TextStyle(color = Color(0xFFA98BFF).copy(alpha = enter.value), fontSize = (48f * s).toSp(), fontWeight = FontWeight.Medium, letterSpacing = (14f * s).toSp()))
        // The subtitle is stacked 14 scaled units below the title's measured bottom, so it follows
        // the title's real height rather than a fixed y.
        val subtitleTop = titleTop + titleLayout.size.height + 14f * s
        drawText(subtitleLayout, topLeft = Offset(cx(836f) - subtitleLayout.size.width / 2f, subtitleTop))
        val lineY = subtitleTop + subtitleLayout.size.height / 2f
        val halfSub = subtitleLayout.size.width / 2f
        // Draws one line on each side of the subtitle, mirrored by side = -1 or 1. Each runs from
        // 26 to 104 scaled units beyond the subtitle's half-width, at its vertical middle.
        listOf(-1f, 1f).forEach { side ->
            val x1 = cx(836f) + side * (halfSub + 26f * s)
            val x2 = cx(836f) + side * (halfSub + 104f * s)
            drawLine(Color(0xFFA98BFF).copy(alpha = enter.value), Offset(x1, lineY), Offset(x2, lineY), strokeWidth = 3f * s, cap = StrokeCap.Round)
        }

        // The percent sign comes before the number. For example, progress 0.456 rounds to 46.
        val percent = "%${(progress.coerceIn(0f, 1f) * 100).roundToInt()}  ·  ${I18n.tr(status)}"
        val percentLayout = textMeasurer.measure(percent, TextStyle(color = Color(0xFF9A90C0), fontSize = (27f * s).toSp(), fontWeight = FontWeight.Medium))
        drawText(percentLayout, topLeft = Offset(cx(836f) - percentLayout.size.width / 2f, cy(835f) - percentLayout.size.height / 2f))

        val footer = "© 2026 Inky Draw Studio. Tüm hakları saklıdır."
        val footerLayout = textMeasurer.measure(footer, TextStyle(color = Color(0xFF7D759E), fontSize = (22f * s).toSp()))
        // The footer is anchored to the canvas bottom, 18 scaled units up, and centered on the
        // canvas rather than the design frame, so cropping never hides it.
        drawText(footerLayout, topLeft = Offset((size.width - footerLayout.size.width) / 2f, size.height - footerLayout.size.height - 18f * s))
    }
}
