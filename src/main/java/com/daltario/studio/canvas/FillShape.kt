package com.daltario.studio.canvas

import android.graphics.Path

/**
 * Kova'nın doldurduğu bölge: y'ye göre sıralı yatay aralıklar,
 * her biri (y, başlangıç x, bitiş x hariç) üçlüsü olarak [runs] içinde.
 */
class FillShape(val runs: IntArray, val runCount: Int) {
    /** Bölgeyi çevreleyen kontur; ilk erişimde üretilir. */
    val path: Path by lazy { Filler.contour(runs, runCount) }

    /**
     * This relies on runs being sorted by y. The scan stops at the first run below y, and end x is
     * exclusive.
     */
    fun contains(x: Int, y: Int): Boolean {
        var i = 0
        while (i < runCount * 3) {
            val ry = runs[i]
            if (ry > y) return false
            if (ry == y && x >= runs[i + 1] && x < runs[i + 2]) return true
            i += 3
        }
        return false
    }
}
