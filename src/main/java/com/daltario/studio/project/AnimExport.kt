package com.daltario.studio.project

import android.content.Context
import com.daltario.studio.canvas.AnimRole
import com.daltario.studio.canvas.LoopMode
import com.daltario.studio.canvas.Timeline
import kotlin.math.roundToInt

/**
 * Animation export. Both routes render through [Flatten] on a per-frame
 * copy of the document.
 */
object AnimExport {

    /**
     * The frame's own view of the document: the frame layer (forced visible)
     * plus every visible non-frame layer. Other frames are left out.
     */
    private fun frameDoc(doc: DocData, frame: LayerData): DocData {
        val layers = doc.layers.mapNotNull { l ->
            when {
                // Identity check; the frame is included even when it is hidden.
                l === frame -> l.withVisible(true)
                l.role != AnimRole.FRAME && l.visible -> l
                else -> null
            }
        }
        // activeIndex is reset to 0 for the copy.
        return DocData(doc.docW, doc.docH, doc.paperColor, doc.paperVisible,
            layers, 0, doc.nameCounter, doc.wetCounter, doc.anim, doc.pixelCell, doc.raster)
    }

    fun frameCount(doc: DocData) = doc.layers.count { it.role == AnimRole.FRAME }

    /** Animated GIF of the frames in timeline order. */
    fun exportGif(ctx: Context, doc: DocData, name: String): Boolean {
        val frames = doc.layers.filter { it.role == AnimRole.FRAME }
        if (frames.isEmpty()) return false
        // Smaller flatten size for longer animations.
        val max = if (frames.size > 12) 540 else 720
        val anim = doc.anim
        val imgs = ArrayList<IntArray>(frames.size)
        var ow = 0; var oh = 0
        for (f in frames) {
            val bmp = Flatten.render(frameDoc(doc, f), max)
            // ow and oh keep the last frame's size, and GifWriter gets that one size for every
            // frame.
            ow = bmp.width; oh = bmp.height
            val px = IntArray(ow * oh)
            bmp.getPixels(px, 0, ow, 0, 0, ow, oh)
            // Freed right after copying, so only one frame bitmap is held at a time.
            bmp.recycle()
            imgs.add(px)
        }
        // order holds indices into frames and imgs.
        val order = Timeline.exportOrder(frames.size, anim.loop)
        return MediaUtil.saveGif(ctx, name) { out ->
            val writer = GifWriter(out, ow, oh, anim.loop != LoopMode.ONE_SHOT)
            for (i in order) {
                // Delay in centiseconds for hold + 1 frame ticks: hold 1 at 12 fps gives 200 / 12
                // ≈ 17.
                val cs = (((frames[i].hold + 1) * 100f) / anim.fps).roundToInt()
                writer.addFrame(imgs[i], cs)
            }
            writer.finish()
        }
    }

    /** One PNG per frame, rendered at 2048. */
    fun exportPngSequence(ctx: Context, doc: DocData, name: String): Int {
        var ok = 0; var n = 0
        for (f in doc.layers.filter { it.role == AnimRole.FRAME }) {
            n++
            val bmp = Flatten.render(frameDoc(doc, f), 2048)
            // Files are numbered from 1 and zero-padded (name_001). A failed save is skipped, and
            // only successes are counted.
            if (MediaUtil.savePng(ctx, bmp, "${name}_" + "%03d".format(n))) ok++
            bmp.recycle()
        }
        return ok
    }
}
