package com.daltario.studio.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Favourite colours, kept across sessions beside [PaletteStore]'s palettes. */
class FavoriteStore(context: Context) {
    private val prefs = context.getSharedPreferences("DaltaRioStudio_colors", Context.MODE_PRIVATE)

    var colors by mutableStateOf(prefs.getString("favorites", "")!!.split(",").mapNotNull { it.toIntOrNull() })
        private set

    fun add(color: Int) { if (color !in colors) save(colors + color) }
    fun remove(color: Int) = save(colors - color)

    private fun save(c: List<Int>) {
        colors = c
        prefs.edit().putString("favorites", c.joinToString(",")).apply()
    }
}
