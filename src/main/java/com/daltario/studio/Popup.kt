package com.daltario.studio

/** Açık olan açılır panel. NONE = hiçbiri açık değil. */
enum class Popup { NONE, COLOR, LAYERS, BRUSH, WATER, ANIM, PIXEL, SMOOTH, HISTORY }
