/*
 * Holds one layer's settings and content as read-only properties, which Flatten reads when
 * compositing.
 */
package com.daltario.studio.project

import android.graphics.Bitmap
import com.daltario.studio.canvas.AnimRole
import com.daltario.studio.canvas.LayerBlend
import com.daltario.studio.canvas.Stroke

class LayerData(
    val id: Int,
    val name: String,
    val visible: Boolean,
    val opacity: Float,
    val blend: LayerBlend,
    val locked: Boolean,
    val alphaLock: Boolean,
    val clipping: Boolean,
    val strokes: List<Stroke>,
    val wet: WetPack?,
    val image: Bitmap?,
    val imageName: String?,
    val imageMatrix: FloatArray?,
    val role: AnimRole = AnimRole.FRAME,
    val hold: Int = 0,
) {
    /**
     * Returns a copy that differs only in visibility and shares the same stroke list, bitmaps and
     * matrix array.
     */
    fun withVisible(v: Boolean) = LayerData(
        id, name, v, opacity, blend, locked, alphaLock, clipping, strokes,
        wet, image, imageName, imageMatrix, role, hold,
    )
}
