/*
 * Holds the splash screen's vector art as SVG path-data strings. The pencil-and-palette logo uses
 * a small space of roughly 0 to 112. The corner bands, swoosh lines and sparkles use a larger
 * space running from -60 to 1740 across and -60 to 1000 down. Filled shapes end with Z to close
 * them, while the three swoosh lines stay open. Nothing here scales or draws, so a caller must
 * parse each string and map its space to the screen.
 */
package com.daltario.studio.ui

/**
 * Shared launch-splash geometry as SVG path strings.
 */
object SplashArt {
    // ── logo glyph paths ──

    /** Pencil shaft. */
    const val PEN = "M96.36 4.78 L68.36 53.78 L61.47 76.31 L63.73 77.59 L79.64 60.22 L107.64 11.22 C111.64 4.23 100.36 -2.22 96.36 4.78 Z"

    /** Pencil end-cap band across the shaft. */
    const val PEN_BAND = "M90.36 15.28 L87.56 20.18 L98.84 26.62 L101.64 21.72 Z"

    /** Tip facet of the pencil. */
    const val PEN_FACET = "M78.67 61.53 L62.57 77.4 L63.73 77.59 L73.37 58.5 Z"

    /** Color palette behind the pencil. */
    const val PALETTE = "M81.19 46.57 C86.14 61.8 74.4 79.27 54.96 85.58 C35.53 91.9 15.76 84.67 10.81 69.43 C5.86 54.2 17.6 36.73 37.04 30.42 C56.47 24.1 76.24 31.33 81.19 46.57 Z"

    /** Oval lobe at the lower right of the palette. */
    const val LOBE = "M95.26 67.46 C98.63 72.85 94.52 81.48 86.09 86.75 C77.66 92.02 68.1 91.92 64.74 86.54 C61.37 81.15 65.48 72.52 73.91 67.25 C82.34 61.98 91.9 62.08 95.26 67.46 Z"

    /** Three round holes on the palette. */
    const val HOLE_1 = "M32.4 64 C32.4 68.09 29.09 71.4 25 71.4 C20.91 71.4 17.6 68.09 17.6 64 C17.6 59.91 20.91 56.6 25 56.6 C29.09 56.6 32.4 59.91 32.4 64 Z"
    /**
     * Same circle as HOLE_1, with radius 7.4, moved to center (38, 48); the 4.09 control offset is
     * 7.4 times the usual 0.552 factor for drawing a circle with cubic curves.
     */
    const val HOLE_2 = "M45.4 48 C45.4 52.09 42.09 55.4 38 55.4 C33.91 55.4 30.6 52.09 30.6 48 C30.6 43.91 33.91 40.6 38 40.6 C42.09 40.6 45.4 43.91 45.4 48 Z"
    /**
     * Third circle, again radius 7.4, centered at (56, 39.5).
     */
    const val HOLE_3 = "M63.4 39.5 C63.4 43.59 60.09 46.9 56 46.9 C51.91 46.9 48.6 43.59 48.6 39.5 C48.6 35.41 51.91 32.1 56 32.1 C60.09 32.1 63.4 35.41 63.4 39.5 Z"

    // ── background: stacked bands bleeding past the field edges at each corner ──

    /** Top-left bands. */
    const val TL_DARK = "M-60 -60 L560 -60 C530 60 390 140 260 165 C150 185 50 235 -60 310 Z"
    /**
     * Reaches farther than TL_DARK, out to x 760 instead of 560 along the top and down to y 440
     * instead of 310 on the left.
     */
    const val TL_LIGHT = "M-60 -60 L760 -60 C730 40 590 110 450 150 C310 195 120 255 -60 440 Z"

    /** Top-right bands. */
    const val TR_PALE = "M1740 -60 L1400 -60 C1330 120 1400 300 1560 330 C1650 345 1700 340 1740 330 Z"
    /**
     * Starts farther left than TR_PALE, at x 1250 instead of 1400, and meets the right edge
     * higher, at y 290 instead of 330.
     */
    const val TR_LIGHT = "M1740 -60 L1250 -60 C1190 90 1330 250 1500 290 C1600 312 1700 300 1740 290 Z"

    /** Bottom-left bands rising from the lower-left corner. */
    const val BL_PALE = "M-60 640 C100 635 300 700 420 800 C490 860 560 930 640 1000 L-60 1000 Z"

    /**
     * Starts lower on the left edge than BL_PALE, at y 705 instead of 640, and meets the bottom at
     * x 520 instead of 640.
     */
    const val BL_MID = "M-60 705 C150 685 330 765 440 855 L520 1000 L-60 1000 Z"

    /** Bottom-right bands. */
    const val BR_LIGHT = "M1740 1000 L1000 1000 C1090 870 1290 800 1490 725 C1600 685 1680 615 1740 520 Z"

    /**
     * Narrower than BR_LIGHT: it meets the bottom at x 1180 instead of 1000 and the right edge at
     * y 715 instead of 520.
     */
    const val BR_DARK = "M1740 1000 L1180 1000 C1230 905 1360 855 1500 835 C1600 820 1680 770 1740 715 Z"

    /** Swoosh line across the top-left corner. */
    const val TL_LINE = "M-30 440 C130 390 250 175 420 120 C520 90 620 60 710 -10"

    /** S-curve swoosh line in the top-right corner. */
    const val TR_LINE = "M1530 -10 C1330 90 1300 220 1440 232 C1560 242 1600 300 1540 360"

    /** Swoosh line across the bottom-right corner. */
    const val BR_LINE = "M1010 1000 C1090 880 1280 820 1480 790 C1580 770 1650 700 1740 600"

    // ── four-point sparkles scattered over the background ──
    const val SPARK_1 = "M305 248 C310.44 276.56 310.44 276.56 339 282 C310.44 287.44 310.44 287.44 305 316 C299.56 287.44 299.56 287.44 271 282 C299.56 276.56 299.56 276.56 305 248 Z"
    /**
     * Each sparkle is a four-tip star, with its tips one radius from the center along both axes
     * and both control points of each curve 16% of the radius off the center lines; here the
     * center is (1380, 405), the radius 34 and the offset 5.44.
     */
    const val SPARK_2 = "M1380 371 C1385.44 399.56 1385.44 399.56 1414 405 C1385.44 410.44 1385.44 410.44 1380 439 C1374.56 410.44 1374.56 410.44 1346 405 C1374.56 399.56 1374.56 399.56 1380 371 Z"
    /**
     * Radius 20 around (177, 490), so the offset is 3.2.
     */
    const val SPARK_3 = "M177 470 C180.2 486.8 180.2 486.8 197 490 C180.2 493.2 180.2 493.2 177 510 C173.8 493.2 173.8 493.2 157 490 C173.8 486.8 173.8 486.8 177 470 Z"
    /**
     * Radius 16 around (1400, 657), offset 2.56.
     */
    const val SPARK_4 = "M1400 641 C1402.56 654.44 1402.56 654.44 1416 657 C1402.56 659.56 1402.56 659.56 1400 673 C1397.44 659.56 1397.44 659.56 1384 657 C1397.44 654.44 1397.44 654.44 1400 641 Z"
    /**
     * Radius 30 around (1462, 325), offset 4.8.
     */
    const val SPARK_5 = "M1462 295 C1466.8 320.2 1466.8 320.2 1492 325 C1466.8 329.8 1466.8 329.8 1462 355 C1457.2 329.8 1457.2 329.8 1432 325 C1457.2 320.2 1457.2 320.2 1462 295 Z"
    /**
     * Radius 14 around (1205, 190), offset 2.24.
     */
    const val SPARK_6 = "M1205 176 C1207.24 187.76 1207.24 187.76 1219 190 C1207.24 192.24 1207.24 192.24 1205 204 C1202.76 192.24 1202.76 192.24 1191 190 C1202.76 187.76 1202.76 187.76 1205 176 Z"

}
