package com.daltario.studio.project

import android.graphics.Bitmap
import com.daltario.studio.canvas.AnimConfig
import com.daltario.studio.canvas.LayerBlend

/** One document as the engine works with it: size, paper, layers and animation settings. */
class DocData(
    val docW: Int,
    val docH: Int,
    val paperColor: Int,
    val paperVisible: Boolean,
    val layers: List<LayerData>,
    val activeIndex: Int,
    val nameCounter: Int,
    val wetCounter: Int,
    val anim: AnimConfig = AnimConfig(),
    val pixelCell: Int = 0,
    val raster: Boolean = false
) {
    companion object {
        /** Fresh [w]×[h] document with one empty layer over opaque white paper. */
        fun blank(w: Int, h: Int, pixelCell: Int = 0, raster: Boolean = false): DocData = DocData(
            docW = w, docH = h, paperColor = 0xFFFFFFFF.toInt(), paperVisible = true,
            layers = listOf(LayerData(1, "Katman 1", true, 1f,
                LayerBlend.NORMAL, false, false, false,
                emptyList(), null, null, null, null)),
            activeIndex = 0, nameCounter = 2, wetCounter = 1, anim = AnimConfig(), pixelCell = pixelCell, raster = raster)

        /** New document from an image: source dims scaled down to fit [maxSide] (at least 256 px
         *  per side), opaque paper, single bitmap layer. */
        fun fromImage(bmp: Bitmap, maxSide: Int = 2560): DocData {
            // s is capped at 1, so images are never upscaled: 5120×2560 with maxSide 2560 gives s
            // = 0.5 and 2560×1280.
            val s = minOf(1f, maxSide.toFloat() / maxOf(bmp.width, bmp.height))
            // The 256 floor applies per side and can change the aspect: 100×50 becomes 256×256.
            val w = maxOf(256, (bmp.width * s).toInt())
            val h = maxOf(256, (bmp.height * s).toInt())
            // The scale fits both sides: 100×50 gives 2.56, and 100×2000 gives 1, so a narrow tall
            // image is not cut off at the bottom.
            val scale = minOf(w.toFloat() / bmp.width, h.toFloat() / bmp.height)
            // 3×3 scale matrix, row-major
            val vals = floatArrayOf(scale, 0f, 0f, 0f, scale, 0f, 0f, 0f, 1f)
            // nameCounter starts at 2 because layer 1 is taken. The file name carries the current
            // time in milliseconds.
            return DocData(w, h, paperColor = 0xFFFFFFFF.toInt(), paperVisible = true,
                layers = listOf(LayerData(1, "Görsel 1", true, 1f,
                    LayerBlend.NORMAL, false, false, false,
                    emptyList(), null, bmp,
                    "img_1_${System.currentTimeMillis()}.png", vals)),
                activeIndex = 0, nameCounter = 2, wetCounter = 1)
        }
    }
}
