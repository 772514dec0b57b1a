/*
 * Bundles a fill's colour, its covered region and the mode it paints with.
 */
package com.daltario.studio.canvas

class FillMask(val color: Int, val shape: FillShape, val mode: FillMode)
