/*
 * Keeps each panel's position and orientation in an observable state map backed by shared
 * preferences, filled at construction with stored values over built-in defaults. Reads go through
 * get; set updates the map and saves three keys per id; reset and resetAll write defaults back
 * through set.
 */
package com.daltario.studio.ui

import android.content.Context
import androidx.compose.runtime.mutableStateMapOf

/** Persists panel positions/orientations. Ids missing from the state map fall back to their default. */
class PanelLayoutStore(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("panel_layout_v2", Context.MODE_PRIVATE)
    private val map = mutableStateMapOf<String, PanelPos>()
    init {
        // Only ids in defaults are loaded, and any key not yet stored falls back to that id's
        // default value.
        for ((id, d) in defaults) map[id] = PanelPos(
            prefs.getFloat("$id.x", d.fx), prefs.getFloat("$id.y", d.fy),
            prefs.getBoolean("$id.v", d.vertical))
    }

    /**
     * getValue throws for an id that was never set and is not in defaults.
     */
    operator fun get(id: String): PanelPos =
        map[id] ?: defaults.getValue(id)

    fun set(id: String, p: PanelPos) {
        map[id] = p
        // apply saves asynchronously, while the map is updated first so observers see the change
        // at once.
        prefs.edit().putFloat("$id.x", p.fx).putFloat("$id.y", p.fy)
            .putBoolean("$id.v", p.vertical).apply()
    }

    fun reset(id: String) = set(id, defaults.getValue(id))
    fun resetAll() = defaults.keys.forEach { reset(it) }

    companion object {
        // Default positions as fractions of the screen; vertical=true ⇒ vertical strip.
        val defaults = mapOf(
            "back"    to PanelPos(0.006f, 0.012f, false),
            "tools"   to PanelPos(0.075f, 0.012f, false),
            "brush"   to PanelPos(0.72f, 0.012f, false),
            "menu"    to PanelPos(0.96f, 0.012f, false),
            "sliders" to PanelPos(0.006f, 0.30f, true),
            "history" to PanelPos(0.006f, 0.93f, false),
            "view"    to PanelPos(0.42f, 0.93f, false),
            "full"    to PanelPos(0.96f, 0.93f, false),
            "dock"    to PanelPos(0.74f, 0.14f, true),
            "color"   to PanelPos(0.07f, 0.14f, true))

        /**
         * Display labels; color has no entry here.
         */
        val names = mapOf("back" to "Geri düğmesi", "tools" to "Araç çubuğu",
            "brush" to "Fırça / silgi / katman", "menu" to "Menü düğmesi",
            "sliders" to "Boyut ve opaklık", "history" to "Geri al / yinele",
            "view" to "Yakınlaştırma / karışım", "full" to "Arayüzü gizle",
            "dock" to "Renk · Fırça · Katman paneli")
        val fixedOrientation = setOf("back", "menu", "full", "dock", "color")
    }
}
