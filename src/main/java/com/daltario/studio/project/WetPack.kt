package com.daltario.studio.project

import android.graphics.Bitmap
import com.daltario.studio.canvas.WetSnapshot

/**
 * A wet-layer snapshot together with its size and an optional display bitmap.
 */
class WetPack(val w: Int, val h: Int, val snap: WetSnapshot, val display: Bitmap? = null)
