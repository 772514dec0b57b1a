package com.daltario.studio.canvas

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import com.daltario.studio.edit.Affine
import com.daltario.studio.edit.LayerOps
import com.daltario.studio.edit.Selection

class DrawingView : View {
    /** Seçimden taşınan içerik: (kaynak katman, yüzen katman); dönüştürme bitince birleştirilir. */
    private var floatMove: Pair<Layer, Layer>? = null
    private var raster = false
    private var sampling = false
    private var selPath: Path? = null
    private var selection: Selection? = null

    // ===== Dönüştürme alanı (serbest Öteleme/Döndür/Ölç, gizmo) =====
    /** Dönüştürülen katman; dönüştürme yokken null. */
    private var tfLayer: Layer? = null
    private var docW = 2048.0f
    private var docH = 1536.0f
    private val layers = ArrayList<Layer>()
    private var nameCounter = 1
    private var active: Layer
    private var opLabel: String? = null
    private val rasterPaint: Paint
    private var tool: Tool
    private val antWhite: Paint
    private val antDark: Paint
    private val scratchPath: Path
    private var tfBounds = floatArrayOf()
    private var tfM = Affine.IDENTITY      // geçerli dönüştürme
    private var tfStartM = Affine.IDENTITY
    private var tfHandle = -1              // 0-7=toka, 8=döndür, 9=öteleme
    private var tfDown = floatArrayOf()    // belge biçiminin birinci parmak dokunuşu
    var tfMagnet = false                   // mıknatıs: öteleme 45° yönlere, döndürme 15° adımlara yapışır (UI)
        set(v) { field = v; notifyChanged() }
    private var tfGuide = Float.NaN        // canlı kılavuz açısı (radyan); döndürme yapışınca sonsuz, yoksa NaN
    private val viewMatrix: Matrix
    private val values: FloatArray
    private var holdPick = -1

    companion object

    private fun editSelectedContent(action: SelAction) {
        opLabel = "Seçili içerik"
        // On a raster canvas, non-watercolour layers go through the pixel selection path instead.
        if (raster && active.wet == null) {
            rasterSelectionOp(action)
            return
        }
        val selection = this.selection
        if (selection == null) {
            notice("Önce bir alan seç")
            return
        }
        val layer = active
        // Only vector layers, with neither watercolour nor image, are split by strokes.
        if (layer.wet == null && layer.image == null) {
            if (layer.locked) {
                notice("Katman kilitli")
                return
            }
            val pair = LayerOps.split(layer.strokes, selection)
            val picked = pair.component1()
            val rest = pair.component2()
            if (picked.isEmpty()) {
                notice("Seçili alanda çizim yok")
                return
            }
            // Snapshot of the full stroke list, restored by undo.
            val before = ArrayList(layer.strokes)
            if (action == SelAction.DELETE) {
                perform({
                    layer.strokes.clear()
                    layer.strokes.addAll(before)
                    layer.rev = layer.rev + 1
                    rebuildLayer(layer)
                }, {
                    layer.strokes.clear()
                    layer.strokes.addAll(rest)
                    layer.rev = layer.rev + 1
                    rebuildLayer(layer)
                })
                return
            }
            // The layer limit is checked after DELETE, which adds no layer.
            if (layers.size >= maxLayers) {
                notice("En fazla $maxLayers katman")
                return
            }
            val nl = newLayer()
            val prefix = when (action) {
                SelAction.COPY -> "Kopya"
                SelAction.CUT -> "Kesilen"
                else -> "Taşınan"
            }
            nl.name = prefix + " " + (nameCounter - 1)
            nl.strokes.addAll(picked)
            // The new layer goes directly above the source.
            val insertAt = layers.indexOf(layer) + 1
            // Kopyalamada kaynak katmanın çizgileri olduğu gibi kalır.
            val copy = action == SelAction.COPY
            perform({
                layers.remove(nl)
                if (!copy) {
                    layer.strokes.clear()
                    layer.strokes.addAll(before)
                    layer.rev = layer.rev + 1
                    rebuildLayer(layer)
                }
                active = layer
            }, {
                if (!copy) {
                    layer.strokes.clear()
                    layer.strokes.addAll(rest)
                    layer.rev = layer.rev + 1
                    rebuildLayer(layer)
                }
                layers.add(insertAt, nl)
                active = nl
                rebuildLayer(nl)
            })
            if (action == SelAction.MOVE) {
                setSelection(null)
                floatMove = layer to nl
                setTool(Tool.TRANSFORM)
                // Dönüştürme başlatılamadıysa yüzen katman hemen geri birleştirilir.
                if (tool != Tool.TRANSFORM) {
                    commitTransform()
                }
            }
            return
        }
        notice("Seçim işlemleri vektör çizim katmanlarında çalışır")
    }

    private fun beginTransform(): Boolean {
        val layer = active
        if (layer.wet != null) {
            notice("Suluboya katmanı dönüştürülemez")
            return false
        }
        if (layer.locked) {
            notice("Katman kilitli")
            return false
        }
        val imageValues: FloatArray?
        if (layer.image != null) {
            imageValues = FloatArray(9)
            layer.imageMatrix.getValues(imageValues)
        } else {
            imageValues = null
        }
        val bounds: FloatArray?
        if (raster && layer.image != null) {
            bounds = alphaBounds(layer.image!!)
        } else {
            val image = layer.image
            val width = image?.width ?: 0
            val image1 = layer.image
            bounds = LayerOps.contentBounds(layer.strokes, width, image1?.height ?: 0, imageValues)
        }
        if (bounds == null) {
            notice("Bu katmanda dönüştürülecek çizim yok")
            return false
        }
        tfLayer = layer
        tfBounds = bounds
        // Each transform starts from identity with no handle grabbed.
        tfM = Affine.IDENTITY
        tfStartM = Affine.IDENTITY
        tfHandle = -1
        return true
    }

    private fun commitTransform() {
        val move = floatMove
        // Cleared before committing so the pair is merged at most once, even if commitTransform
        // runs again.
        floatMove = null
        commitTransformCore()
        // The float layer's transform is committed first, so the merge takes its moved content.
        if (move != null) {
            mergeFloat(move.first, move.second)
        }
    }

    /** Yüzen katmanı (nl) kaynak katmana geri birleştirir. */
    private fun mergeFloat(src: Layer, nl: Layer) {
        val index = layers.indexOf(nl)
        // Nothing is merged unless both layers are still in the list.
        if (index >= 0 && layers.contains(src)) {
            val image = src.image
            val floatImage = nl.image
            if (raster && floatImage != null && image != null) {
                // The merge draws onto a copy, so the original bitmap stays intact for undo.
                val merged = image.copy(Bitmap.Config.ARGB_8888, true)
                Canvas(merged).drawBitmap(floatImage, 0.0f, 0.0f, rasterPaint)
                perform({
                    src.image = image
                    src.imageName = newRasterName(src.id)
                    src.rasterDirty = true
                    src.rev = src.rev + 1
                    // Undo puts the float layer back at its old index.
                    layers.add(index, nl)
                    active = nl
                    rebuildLayer(src)
                    rebuildLayer(nl)
                }, {
                    src.image = merged
                    src.imageName = newRasterName(src.id)
                    src.rasterDirty = true
                    src.rev = src.rev + 1
                    layers.remove(nl)
                    active = src
                    rebuildLayer(src)
                })
                return
            }
            // Snapshots are taken outside the actions, so undo/redo rebuild from fixed lists and
            // not from the live ones.
            val srcStrokes = ArrayList(src.strokes)
            val floatStrokes = ArrayList(nl.strokes)
            perform({
                src.strokes.clear()
                src.strokes.addAll(srcStrokes)
                src.rev = src.rev + 1
                layers.add(index, nl)
                active = nl
                rebuildLayer(src)
                rebuildLayer(nl)
            }, {
                src.strokes.clear()
                src.strokes.addAll(srcStrokes)
                // Float strokes are appended after the source's, so they end up last in the list.
                src.strokes.addAll(floatStrokes)
                src.rev = src.rev + 1
                layers.remove(nl)
                active = src
                rebuildLayer(src)
            })
        }
    }

    private fun commitTransformCore() {
        opLabel = "Dönüştür"
        val layer = tfLayer ?: return
        val m = tfM
        tfLayer = null
        tfM = Affine.IDENTITY
        // An identity transform records no undo step.
        if (m.isIdentity()) {
            invalidate()
            return
        }
        val image = layer.image
        if (raster && image != null) {
            // The result has the same size as the source, so content moved outside it is cut off.
            val bitmap = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888)
            val matrix = Matrix()
            // Android Matrix values are row-major, so this gives x' = a·x + c·y + tx and y' = b·x
            // + d·y + ty, the same mapping as Affine.applyX/applyY.
            matrix.setValues(floatArrayOf(m.a, m.c, m.tx, m.b, m.d, m.ty, 0.0f, 0.0f, 1.0f))
            Canvas(bitmap).drawBitmap(image, matrix, rasterPaint)
            perform({
                layer.image = image
                layer.imageName = newRasterName(layer.id)
                layer.rasterDirty = true
                layer.rev = layer.rev + 1
                rebuildLayer(layer)
            }, {
                layer.image = bitmap
                layer.imageName = newRasterName(layer.id)
                layer.rasterDirty = true
                layer.rev = layer.rev + 1
                rebuildLayer(layer)
            })
            return
        }
        val oldStrokes = ArrayList(layer.strokes)
        // Separate Matrix copies, so undo and redo do not share the live imageMatrix.
        val oldMatrix = Matrix(layer.imageMatrix)
        val newStrokes = ArrayList(LayerOps.transform(oldStrokes, m, docW.toInt(), docH.toInt()))
        val newMatrix = Matrix(layer.imageMatrix)
        if (layer.image != null) {
            val affineMatrix = Matrix()
            affineMatrix.setValues(floatArrayOf(m.a, m.c, m.tx, m.b, m.d, m.ty, 0.0f, 0.0f, 1.0f))
            // postConcat applies m after the image's existing placement, so the image moves with
            // the strokes in document space.
            newMatrix.postConcat(affineMatrix)
        }
        perform({
            layer.strokes.clear()
            layer.strokes.addAll(oldStrokes)
            layer.imageMatrix.set(oldMatrix)
            layer.rev = layer.rev + 1
            rebuildLayer(layer)
        }, {
            layer.strokes.clear()
            layer.strokes.addAll(newStrokes)
            layer.imageMatrix.set(newMatrix)
            layer.rev = layer.rev + 1
            rebuildLayer(layer)
        })
    }

    fun transformApply() {
        setTool(Tool.NONE)
    }

    fun transformReset() {
        if (tool != Tool.TRANSFORM) {
            return
        }
        tfM = Affine.IDENTITY
        invalidate()
    }

    fun transformNudge(dx: Float, dy: Float) {
        if (tool != Tool.TRANSFORM) {
            return
        }
        tfM = tfM.then(Affine.translate(dx, dy))
        invalidate()
    }

    fun transformFlip(horizontal: Boolean) {
        if (tool != Tool.TRANSFORM) {
            return
        }
        val bounds = tfBounds
        val cx = (bounds[0] + bounds[2]) / 2.0f
        val cy = (bounds[1] + bounds[3]) / 2.0f
        // Flips about the centre as it currently appears, i.e. after tfM, not the untransformed
        // centre.
        val center = floatArrayOf(tfM.applyX(cx, cy), tfM.applyY(cx, cy))
        // Mirrors about the centre: x' = 2·cx − x. With cx = 100, x = 80 goes to 120.
        val affine = if (horizontal) Affine(-1.0f, 0.0f, 0.0f, 1.0f, center[0] * 2.0f, 0.0f)
        else Affine(1.0f, 0.0f, 0.0f, -1.0f, 0.0f, center[1] * 2.0f)
        tfM = tfM.then(affine)
        invalidate()
    }

    /** Tutamacın dönüştürülmemiş sınırlar üzerindeki yeri: 0 sol üstten saat yönünde, 7 sol orta. */
    private fun handleBase(handle: Int): FloatArray {
        val bounds = tfBounds
        val left = bounds[0]
        val top = bounds[1]
        val right = bounds[2]
        val bottom = bounds[3]
        val midX = (left + right) / 2.0f
        val midY = (top + bottom) / 2.0f
        return when (handle) {
            0 -> floatArrayOf(left, top)
            1 -> floatArrayOf(midX, top)
            2 -> floatArrayOf(right, top)
            3 -> floatArrayOf(right, midY)
            4 -> floatArrayOf(right, bottom)
            5 -> floatArrayOf(midX, bottom)
            6 -> floatArrayOf(left, bottom)
            else -> floatArrayOf(left, midY)
        }
    }

    private fun handleDoc(handle: Int, m: Affine): FloatArray {
        val base = handleBase(handle)
        return floatArrayOf(m.applyX(base[0], base[1]), m.applyY(base[0], base[1]))
    }

    private fun handleScreen(handle: Int, m: Affine): FloatArray {
        val point = handleDoc(handle, m)
        viewMatrix.mapPoints(point)
        return point
    }

    private fun centerDoc(m: Affine): FloatArray {
        val bounds = tfBounds
        val cx = (bounds[0] + bounds[2]) / 2.0f
        val cy = (bounds[1] + bounds[3]) / 2.0f
        return floatArrayOf(m.applyX(cx, cy), m.applyY(cx, cy))
    }

    private fun centerScreen(m: Affine): FloatArray {
        val point = centerDoc(m)
        viewMatrix.mapPoints(point)
        return point
    }

    /** Döndürme tutamacı: üst orta tutamaçtan merkezden uzağa 38dp. */
    private fun rotateHandleScreen(m: Affine): FloatArray {
        val top = handleScreen(1, m)
        val center = centerScreen(m)
        val dx = top[0] - center[0]
        val dy = top[1] - center[1]
        // Floored so a zero-height box, where the top handle sits on the centre, does not divide
        // by zero.
        val length = Math.hypot(dx.toDouble(), dy.toDouble()).toFloat().coerceAtLeast(0.001f)
        val offset = resources.displayMetrics.density * 38.0f
        return floatArrayOf(top[0] + dx / length * offset, top[1] + dy / length * offset)
    }

    private fun tfDown(sx: Float, sy: Float) {
        tfStartM = tfM
        tfDown = docPoint(sx, sy)
        // Handles within 28dp of the touch count. The rotate handle is tested first and a box
        // handle wins only if it is strictly closer.
        var best = resources.displayMetrics.density * 28.0f
        val rotateHandle = rotateHandleScreen(tfM)
        val rotateDist = Math.hypot((rotateHandle[0] - sx).toDouble(), (rotateHandle[1] - sy).toDouble()).toFloat()
        var hit: Int
        if (rotateDist < best) {
            best = rotateDist
            hit = 8
        } else {
            hit = -1
        }
        for (i in 0 until 8) {
            val point = handleScreen(i, tfM)
            val dist = Math.hypot((point[0] - sx).toDouble(), (point[1] - sy).toDouble()).toFloat()
            if (dist < best) {
                hit = i
                best = dist
            }
        }
        // Hiçbir tutamaca yakın değilse öteleme.
        tfHandle = if (hit < 0) 9 else hit
    }

    /**
     * Keeps |s| at 0.03 or more so the transform never collapses to zero size and stays
     * invertible. The sign is kept, so a mirrored drag stays mirrored, and 0 becomes 0.03.
     */
    private fun clampScale(s: Float): Float {
        if (Math.abs(s) < 0.03f) {
            if (s < 0.0f) {
                return -0.03f
            }
            return 0.03f
        }
        return s
    }

    private fun tfMove(p: FloatArray) {
        val down = tfDown
        var dx = p[0] - down[0]
        var dy = p[1] - down[1]
        // Cleared on every move so the guide shows only while a snap is in effect.
        tfGuide = Float.NaN
        val handle = tfHandle
        if (handle == 9) {
            if (tfMagnet) {
                val ddx = dx.toDouble()
                val ddy = dy.toDouble()
                val length = Math.hypot(ddx, ddy).toFloat()
                viewMatrix.getValues(values)
                // Ekranda 10dp'den kısa sürüklemeler yapışmaz.
                if (Math.hypot(values[0].toDouble(), values[3].toDouble()).toFloat().coerceAtLeast(0.001f) * length
                    > resources.displayMetrics.density * 10.0f
                ) {
                    val viewRad = Math.toRadians(viewAngle().toDouble())
                    val screenAngle = Math.atan2(ddy, ddx) + viewRad
                    val step = Math.round(screenAngle / 0.7853981633974483)
                    val snapped = step * 0.7853981633974483
                    // Yatay/dikey yönlere 12°, çaprazlara 6° tolerans.
                    val tolerance = Math.toRadians(if (step % 2L == 0L) 12.0 else 6.0)
                    val offset = Math.abs(screenAngle - snapped)
                    if (offset < tolerance) {
                        // Only the component along the snapped direction is kept. A 100-unit drag
                        // 10° off becomes 100·cos 10° ≈ 98.5 units.
                        val projected = length * Math.cos(offset)
                        // The snap is done in screen angles. Subtracting the view rotation turns
                        // the snapped direction back into a document direction.
                        val docAngle = snapped - viewRad
                        dx = (Math.cos(docAngle) * projected).toFloat()
                        dy = (projected * Math.sin(docAngle)).toFloat()
                        tfGuide = snapped.toFloat()
                    }
                }
            }
            // Every move recomputes from tfStartM and the first touch, not from tfM, so rounding
            // does not pile up over a drag.
            tfM = tfStartM.then(Affine.translate(dx, dy))
            return
        }
        if (handle == 8) {
            val center = centerDoc(tfStartM)
            val start = tfDown
            val startAngle = Math.atan2((start[1] - center[1]).toDouble(), (start[0] - center[0]).toDouble()).toFloat()
            var angle = Math.atan2((p[1] - center[1]).toDouble(), (p[0] - center[0]).toDouble()).toFloat() - startAngle
            if (tfMagnet) {
                // Snaps only within 4° of a 15° step, so angles between steps stay freely
                // reachable.
                val snapped = Math.round(angle / 0.2617994f) * 0.2617994f
                if (Math.abs(angle - snapped) < Math.toRadians(4.0)) {
                    tfGuide = Float.POSITIVE_INFINITY
                    angle = snapped
                }
            }
            tfM = tfStartM.then(Affine.rotateAbout(center[0], center[1], angle))
            return
        }
        if (handle >= 0 && handle < 8) {
            // Karşıdaki tutamaç sabit kalır.
            val anchor = handleDoc((handle + 4) % 8, tfStartM)
            val grip = handleDoc(handle, tfStartM)
            val gripX = grip[0]
            val targetX = dx + gripX
            val gripY = grip[1]
            val targetY = dy + gripY
            val anchorX = anchor[0]
            val vx = gripX - anchorX
            val anchorY = anchor[1]
            val vy = gripY - anchorY
            val lengthSq = vx * vx + vy * vy
            // When the grip and anchor coincide, the box has zero width or height on that axis,
            // and dividing by lengthSq would blow up. The move is ignored instead.
            if (lengthSq < 1e-06f) {
                return
            }
            val affine: Affine
            if (handle % 2 == 1) {
                // Kenar tutamacı: yalnızca bir eksende ölçek.
                val length = Math.sqrt(lengthSq.toDouble()).toFloat()
                val ux = vx / length
                val uy = vy / length
                // Edge drag measures the target's distance from the anchor along the edge axis,
                // divided by the original length. With the grip 100 from the anchor dragged to
                // 150, the scale is 1.5. A drag past the anchor gives a negative scale, which
                // mirrors the content.
                val scale = ((targetX - anchor[0]) * ux + (targetY - anchor[1]) * uy) / length
                affine = Affine.scaleAlong(anchor[0], anchor[1], ux, uy, clampScale(scale))
            } else {
                // Corner drag gives a uniform scale: the drag projected onto the anchor-to-grip
                // vector, divided by its squared length. With the anchor at (0,0), the grip at
                // (100,100) and the finger at (150,150), the scale is 30000/20000 = 1.5.
                val scale = clampScale(((targetX - anchorX) * vx + (targetY - anchorY) * vy) / lengthSq)
                affine = Affine.scaleAbout(anchor[0], anchor[1], scale, scale)
            }
            tfM = tfStartM.then(affine)
        }
    }

    /** Ekran koordinatlarında uygulanan dönüştürme: görünüm · tfM · görünüm⁻¹. */
    private fun tfScreenMatrix(): Matrix {
        val affineMatrix = Matrix()
        affineMatrix.setValues(floatArrayOf(tfM.a, tfM.c, tfM.tx, tfM.b, tfM.d, tfM.ty, 0.0f, 0.0f, 1.0f))
        // preConcat multiplies on the right, so this builds view · tfM · view⁻¹. A screen point is
        // first mapped back to the document, then moved by tfM, then mapped to the screen again.
        val result = Matrix(viewMatrix)
        result.preConcat(affineMatrix)
        val inverse = Matrix()
        viewMatrix.invert(inverse)
        result.preConcat(inverse)
        return result
    }

    private fun drawToolOverlay(canvas: Canvas) {
        val density = resources.displayMetrics.density
        val selPath = this.selPath
        if (selPath != null) {
            scratchPath.reset()
            selPath.transform(viewMatrix, scratchPath)
            // Yürüyen karıncalar: kesik çizgi evresi zamanla kayar.
            val phase = (System.currentTimeMillis() / 50 % 16).toFloat()
            val width = 1.7f * density
            antWhite.strokeWidth = width
            antDark.strokeWidth = width
            val dash = 6.0f * density
            // The dash offset is 0.75dp per phase step. For example, phase 8 shifts the dashes by
            // 6dp, half of the 12dp dash period.
            antDark.pathEffect = DashPathEffect(floatArrayOf(dash, dash), phase * density * 0.75f)
            // White is drawn first and the dark dashes go on top, so the outline shows on light
            // and dark areas alike.
            canvas.drawPath(scratchPath, antWhite)
            canvas.drawPath(scratchPath, antDark)
            // Keeps the ants moving by redrawing about every 60ms while a selection exists.
            postInvalidateDelayed(60L)
        }
        if (tool == Tool.SELECT) {
            drawDraft(canvas, density)
        }
        if (tool == Tool.TRANSFORM && tfLayer != null) {
            drawTransformBox(canvas, density)
        }
        if ((tool == Tool.PICKER || holdPick != -1) && !sampling) {
            drawPickerLoupe(canvas, density)
        }
        if (tool == Tool.REFORM && !sampling) {
            drawReformOverlay(canvas, density)
        }
    }
}
