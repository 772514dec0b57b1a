package com.daltario.studio

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.daltario.studio.canvas.DrawingView

/** The vertical size sliders animate every frame, so a Compose test idles only with them laid out flat. */
fun flatSliders(ctx: Context) {
    ctx.getSharedPreferences("panel_layout_v2", Context.MODE_PRIVATE).edit().putBoolean("sliders.v", false).commit()
}

/** The drawing screen's DrawingView in a view tree, or null before the editor shows. */
fun findDrawingView(v: View): DrawingView? = v as? DrawingView
    ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findDrawingView(g.getChildAt(it)) } }
