/*
 * Lists each layer blend choice with a Turkish display label, a one-letter code and a PorterDuff
 * mode; only NORMAL has a null mode.
 */
package com.daltario.studio.canvas

import android.graphics.PorterDuff

enum class LayerBlend(val label: String, val short: String, val mode: PorterDuff.Mode?) {
    NORMAL("Normal", "N", null),
    MULTIPLY("Çarpma", "M", PorterDuff.Mode.MULTIPLY),
    SCREEN("Ekran", "S", PorterDuff.Mode.SCREEN),
    OVERLAY("Kaplama", "O", PorterDuff.Mode.OVERLAY),
    DARKEN("Koyulaştır", "D", PorterDuff.Mode.DARKEN),
    LIGHTEN("Açıklaştır", "L", PorterDuff.Mode.LIGHTEN),
    ADD("Ekle", "A", PorterDuff.Mode.ADD),
}
