package com.daltario.studio.ui

/** Colour harmonies: hue offsets in degrees from the base colour, which is offset 0. */
enum class Harmony(val label: String, val offsets: List<Int>) {
    COMPLEMENTARY("Tamamlayıcı", listOf(0, 180)),
    SPLIT("Bölünmüş", listOf(0, 150, -150)),
    ANALOGOUS("Komşu", listOf(-30, 0, 30)),
    TRIAD("Üçlü", listOf(0, 120, 240)),
    TETRAD("Dörtlü", listOf(0, 90, 180, 270)),
}
