/*
 * Keeps colour palettes and a recent-colours list in Compose state and persists both to
 * SharedPreferences. Each change builds a new list and assigns it to the observable property,
 * which triggers recomposition. It then rewrites the whole list as text. Both lists are read back
 * during construction. A missing or empty palette set falls back to three built-in palettes.
 */
package com.daltario.studio.ui

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Renk paletlerini ve son kullanılanlar geçmişini uygulama oturumları arası korur.
 */
class PaletteStore(context: Context) {
    private val prefs = context.getSharedPreferences("DaltaRioStudio_colors", Context.MODE_PRIVATE)

    /**
     * Initialised by reading prefs, so prefs must be declared above these properties; otherwise it
     * would still be null here.
     */
    var palettes by mutableStateOf(loadPalettes()); private set
    var history by mutableStateOf(loadHistory()); private set

    /** Rengi "son kullanılanlara" başa ekler; zaten varsa öne taşır. En yeni en başta. */
    fun pushHistory(color: Int) {
        // Example: history [5, 3, 7] with pushHistory(3) gives [3, 5, 7]. At 20 entries, the
        // oldest entry is dropped.
        history = (listOf(color) + history.filter { it != color }).take(MAX_HISTORY)
        saveHistory()
    }

    fun clearHistory() { history = emptyList(); saveHistory() }

    /** [index] indeksli paletin sonuna [color]'ü ekler (zaten varsa ya da palet doluysa dokunmaz). */
    fun addColor(index: Int, color: Int) {
        val p = palettes.getOrNull(index) ?: return
        // A duplicate colour or a full palette (30 colours) leaves the palette unchanged and skips
        // saving.
        if (p.colors.size >= MAX_COLORS || color in p.colors) return
        replace(index, Palette(p.name, p.colors + color))
    }

    /** [index] indeksli paletten [colorIndex] konumundakini siler. */
    fun removeColor(index: Int, colorIndex: Int) {
        val p = palettes.getOrNull(index) ?: return
        if (colorIndex !in p.colors.indices) return
        // Removal is by position, so an out-of-range colorIndex is ignored.
        replace(index, Palette(p.name, p.colors.filterIndexed { i, _ -> i != colorIndex }))
    }

    /** Sona boş bir palet ekler. */
    fun newPalette() {
        // The name comes from the current count, so after deletions it can repeat an existing
        // name.
        palettes = palettes + Palette("Palet ${palettes.size + 1}", emptyList())
        savePalettes()
    }

    /** [index] indeksli paleti siler (en az bir palet her zaman kalır). */
    fun deletePalette(index: Int) {
        // At least one palette always remains, and an invalid index is ignored.
        if (palettes.size <= 1 || index !in palettes.indices) return
        palettes = palettes.filterIndexed { i, _ -> i != index }
        savePalettes()
    }

    private fun replace(i: Int, p: Palette) {
        palettes = palettes.mapIndexed { idx, old -> if (idx == i) p else old }
        savePalettes()
    }

    // --- Kalıcılık --------------------------------------------------------------

    /** Paletleri "ad\tc1,c2,..." satırları olarak saklar. */
    private fun savePalettes() {
        // Tabs and newlines in names become spaces because they are the field and record
        // separators.
        val s = palettes.joinToString("\n") { p ->
            p.name.replace('\t', ' ').replace('\n', ' ') + "\t" + p.colors.joinToString(",")
        }
        prefs.edit().putString("palettes", s).apply()
    }

    private fun saveHistory() {
        prefs.edit().putString("history", history.joinToString(",")).apply()
    }

    private fun loadPalettes(): List<Palette> {
        val s = prefs.getString("palettes", null)
        val loaded = if (s != null) {
            s.split("\n").mapNotNull { line ->
                val parts = line.split("\t")
                // Lines without a tab are skipped. An empty colour field reloads as an empty
                // palette because blank entries fail toIntOrNull.
                if (parts.size < 2) null
                else Palette(parts[0], parts[1].split(",").mapNotNull { it.toIntOrNull() })
            }
        } else emptyList()
        // If every line was dropped, the defaults replace the stored set.
        return loaded.ifEmpty { defaults() }
    }

    private fun loadHistory(): List<Int> {
        val s = prefs.getString("history", null) ?: return emptyList()
        // Entries that do not parse as integers are silently dropped.
        return s.split(",").mapNotNull { it.toIntOrNull() }
    }

    private fun defaults(): List<Palette> {
        fun hsv(h: Float, s: Float, v: Float): Int = Color.HSVToColor(floatArrayOf(h, s, v))
        val classic = buildList {
            for (i in 0 until 10) {
                // Grey ramp from 0 to 255 in nine steps; for example, i = 4 gives 113.
                val v = (i * 255f / 9f).toInt()
                add(Color.rgb(v, v, v))
            }
            // Ten hues 36° apart at full saturation, then the same hues at 0.4. That makes 30
            // colours, exactly MAX_COLORS.
            for (i in 0 until 10) add(hsv(i * 36f, 1f, 1f))
            for (i in 0 until 10) add(hsv(i * 36f, 0.4f, 1f))
        }
        val earth = listOf(
            0xFF3E2723, 0xFF5D4037, 0xFF795548, 0xFFA1887F, 0xFFD7CCC8,
            0xFF33691E, 0xFF689F38, 0xFFAED581, 0xFFBF360C, 0xFFFF8A65,
            0xFFF57F17, 0xFFFFCA28, 0xFF263238, 0xFF546E7A, 0xFFB0BEC5,
        ).map { it.toInt() }
        // Twelve hues 30° apart, plus six hues at 20°, 80° … 320°.
        val pastel = (0 until 12).map { hsv(it * 30f, 0.3f, 1f) } +
            (0 until 6).map { hsv(it * 60f + 20f, 0.5f, 0.85f) }
        return listOf(
            Palette("Varsayılan", classic),
            Palette("Toprak", earth),
            Palette("Pastel", pastel),
        )
    }

    companion object {
        /** Bir palette eklenebilecek en fazla renk. */
        const val MAX_COLORS = 30
        private const val MAX_HISTORY = 20
    }
}
