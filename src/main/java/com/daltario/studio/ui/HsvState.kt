package com.daltario.studio.ui

import android.graphics.Color as AColor

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue

// MARK: - HsvState

/** Renk seçicilerin ortak HSV durumu. Alan başına bağımsız mutableFloatStateOf. */
class HsvState(h: Float = 0f, s: Float = 0f, v: Float = 0f) {
    var h by mutableFloatStateOf(h)
    var s by mutableFloatStateOf(s)
    var v by mutableFloatStateOf(v)

    /**
     * Recomputed on every read from the current h, s and v; HSVToColor always returns an opaque
     * colour.
     */
    val argb: Int
        get() = AColor.HSVToColor(floatArrayOf(h, s, v))

    /** Dış renkten güncelle; akromatik renkte ton korunur. */
    fun set(argb: Int) {
        val hsv = FloatArray(3)
        AColor.colorToHSV(argb, hsv)
        // colorToHSV reports hue 0 for grays, black and white, so hue is taken only when
        // saturation and value exceed 0.001. Setting white keeps the previous hue, and raising
        // saturation later brings that tint back.
        if (hsv[1] > 0.001f && hsv[2] > 0.001f) h = hsv[0]   // ton sadece renkli iken taşınsın
        s = hsv[1]
        v = hsv[2]
    }

    /** The names the colour-wheel panels use for [argb] and [set]. */
    fun toColor(): Int = argb
    fun rgb(): Int = argb
    fun setArgb(argb: Int) = set(argb)
}
