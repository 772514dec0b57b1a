package com.daltario.studio.canvas

/** Bir görselin animasyondaki rolü. */
enum class AnimRole(val label: String) {
    /**
     * Each role carries a display label; changing a label leaves the enum name unchanged.
     */
    FRAME("Kare"),
    BACKGROUND("Arka plan"),
    FOREGROUND("Ön plan"),
}
