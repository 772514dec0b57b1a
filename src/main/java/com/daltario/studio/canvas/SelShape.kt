package com.daltario.studio.canvas

/** Selection drawing tools. */
enum class SelShape { LASSO, POLY, RECT, ELLIPSE, WAND }
