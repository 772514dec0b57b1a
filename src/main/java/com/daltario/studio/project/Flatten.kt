/*
 * Composites a document's layers bottom-up onto one ARGB bitmap whose longer side fits maxSide,
 * never upscaling. render walks the layer list and groups each base layer with the clipping layers
 * that directly follow it. It draws a group into an offscreen saveLayer when opacity, blend or
 * visible clip children need it, and drawLayer paints each layer's pixels. Clip children use
 * SRC_ATOP, so they show only where the group below already has paint.
 */
package com.daltario.studio.project

import android.graphics.Bitmap
import android.graphics.BlendMode
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import com.daltario.studio.canvas.LayerBlend
import com.daltario.studio.canvas.StrokeRenderer

/** Flattens the live document (committed strokes + wet layers, bottom-up,
 *  with blend modes, clipping masks and paper) into one bitmap. */
object Flatten {

    fun render(doc: DocData, maxSide: Int): Bitmap {
        // For example, a 4000x2000 document with maxSide 1000 gives sc 0.25 and a 1000x500 bitmap,
        // while a 500-pixel document keeps sc 1.
        val sc = minOf(1f, maxSide / maxOf(doc.docW, doc.docH).toFloat())
        val w = maxOf(1, (doc.docW * sc).toInt())
        val h = maxOf(1, (doc.docH * sc).toInt())
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        if (doc.paperVisible) c.drawColor(doc.paperColor)

        val scratch = Paint()
        val clipPaint = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP) }
        val xferCache = HashMap<PorterDuff.Mode, PorterDuffXfermode>()

        val ls = doc.layers
        var i = 0
        while (i < ls.size) {
            val l = ls[i++]
            val clipChildren = ArrayList<LayerData>()
            // Clipping layers are consumed here even when the base layer is hidden, so they are
            // skipped along with it instead of being drawn as base layers.
            while (i < ls.size && ls[i].clipping) clipChildren.add(ls[i++])
            if (!l.visible) continue

            var saved = -1
            // An opaque, NORMAL layer with no visible clip children draws straight onto the canvas
            // and avoids the cost of an offscreen layer.
            if (l.opacity < 1f || l.blend != LayerBlend.NORMAL || clipChildren.any { it.visible }) {
                scratch.alpha = (l.opacity * 255).toInt().coerceIn(0, 255)
                val m = l.blend.mode
                // A null mode clears the xfermode, so the layer composites with default
                // source-over; each mode's xfermode object is built once and reused.
                scratch.xfermode = m?.let { mode -> xferCache.getOrPut(mode) { PorterDuffXfermode(mode) } }
                // PorterDuff's MULTIPLY clears what is below where the layer is empty; BlendMode's keeps it.
                if (l.blend == LayerBlend.MULTIPLY && Build.VERSION.SDK_INT >= 29) scratch.blendMode = BlendMode.MULTIPLY
                saved = c.saveLayer(null, scratch)
            }
            drawLayer(c, doc, l, sc, w, h)
            for (ch in clipChildren) {
                if (!ch.visible) continue
                clipPaint.alpha = (ch.opacity * 255).toInt().coerceIn(0, 255)
                // Each clip child gets its own SRC_ATOP layer carrying its opacity, so it lands
                // only on pixels already drawn in the base group.
                val cs = c.saveLayer(null, clipPaint)
                drawLayer(c, doc, ch, sc, w, h)
                c.restoreToCount(cs)
            }
            if (saved >= 0) c.restoreToCount(saved)
        }
        return bmp
    }

    /**
     * A wet layer stretches its display bitmap to the output size, or draws nothing when that
     * bitmap is null. Other layers draw their image and strokes in document units onto a scaled
     * temporary bitmap, which is then copied onto c.
     */
    private fun drawLayer(c: Canvas, doc: DocData, l: LayerData, sc: Float, w: Int, h: Int) {
        val wet = l.wet
        if (wet != null) {
            val bmp = wet.display ?: return
            val p = Paint().apply { isFilterBitmap = true }
            c.drawBitmap(bmp, null, Rect(0, 0, w, h), p)
        } else {
            // The temporary bitmap is recycled in the finally block even if drawing throws.
            val off = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            try {
                val oc = Canvas(off)
                oc.scale(sc, sc)
                val box = RectF(0f, 0f, doc.docW.toFloat(), doc.docH.toFloat())
                val img = l.image
                val m = l.imageMatrix
                if (img != null && m != null) {
                    val mat = Matrix()
                    mat.setValues(m)
                    val ip = Paint().apply { isFilterBitmap = true; isAntiAlias = true }
                    oc.drawBitmap(img, mat, ip)
                }
                // The clip is set after the image is drawn, so only strokes are limited to the
                // document box.
                oc.clipRect(box)
                for (s in l.strokes) StrokeRenderer.drawElement(oc, s, box)
                c.drawBitmap(off, 0f, 0f, null)
            } finally { off.recycle() }
        }
    }

    private fun unusedColor(): Int = 0
}
