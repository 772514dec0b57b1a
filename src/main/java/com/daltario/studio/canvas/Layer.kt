/*
 * Holds one layer's state: its ordered stroke list, visibility, opacity, blend and lock flags, an
 * optional bitmap with its canvas, WetSim state with bitmaps and pixels, and an image placed
 * through imageMatrix.
 */
package com.daltario.studio.canvas

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix

class Layer(val id: Int, name: String) {
    val strokes = ArrayList<Stroke>()
    var name = name
    var visible = true
    var opacity = 1f
    var blend = LayerBlend.NORMAL
    var locked = false
    var rasterDirty = false
    var bitmap: Bitmap? = null
    var canvas: Canvas? = null
    var wet: WetSim? = null
    var wetBmp: Array<Bitmap>? = null
    /**
     * Volatile, so a write on one thread is seen by reads on other threads.
     */
    @Volatile var wetFront = 0
    var imageName: String? = null
    val imageMatrix = Matrix()
    var image: Bitmap? = null

    var role = AnimRole.FRAME

    var hold = 0

    var clipping = false

    var alphaLock = false

    var spare: Bitmap? = null

    var wetPixels: IntArray? = null

    var rev = 0
}
