package com.daltario.studio.canvas

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import java.nio.ByteBuffer
import kotlin.math.sin

/**
 * Fırça yöneticisi:
 *  - [builtins] kod içi; [imported] seçilen görsellerden veya ABR dosyalarından çıkarılıp kalıcılaşan.
 *  - [categories] iki tipli sekme listesi üretir (içe aktarılan önde, Silgi hep sonda).
 *  - İçe aktarma tamamen cihazda: seçilen dosya alfa maskesine dönüştürülüp
 *    filesDir/brushes/<id>.png + index satırı olarak saklanır. Hiç ağa dokunmaz.
 */
class BrushStore(private val ctx: Context) {

    val builtins: List<Brush> = BrushDefaults.build()

    private val dir = File(ctx.filesDir, "brushes").apply { mkdirs() }
    private val prefs: SharedPreferences =
        ctx.getSharedPreferences("DaltaRioStudio_brushes", Context.MODE_PRIVATE)
    private val main = Handler(Looper.getMainLooper())

    /**
     * Built from the saved index. Entries whose PNG is missing or fails to decode are dropped
     * silently.
     */
    var imported by mutableStateOf(loadImported())
        private set
    /**
     * Construction throws if the builtins lack these ids. removeWhere falls back to the same two.
     */
    var selected by mutableStateOf(builtins.first { it.id == "ink_studio" })
    var eraserSelected by mutableStateOf(builtins.first { it.id == "er_hard" })

    /** The selections by brush id, as the library writes them. */
    var selectId: String
        get() = selected.id
        set(id) { selected = byId(id) }
    var eraserSelectId: String
        get() = eraserSelected.id
        set(id) { eraserSelected = byId(id) }

    fun select(b: Brush, eraser: Boolean) { if (eraser) eraserSelected = b else selected = b }

    /**
     * Builtins are searched first, so a builtin id always wins. Unknown ids get Brush.ROUND.
     */
    fun byId(id: String): Brush =
        builtins.firstOrNull { it.id == id } ?: imported.firstOrNull { it.id == id } ?: Brush.ROUND

    fun categories(): List<String> {
        val builtinCats = builtins.map { it.category }.distinct().filter { it != "Silgi" }
        // Imported categories come first, then the builtin order with Silgi moved to the end.
        return importedCategories() + (builtinCats + "Silgi")
    }

    fun importedCategories() = imported.map { it.category }.distinct()
    fun isImportedCategory(cat: String) = imported.any { it.category == cat }

    /**
     * An imported category with the same name as a builtin one hides the builtin brushes.
     */
    fun brushesIn(cat: String): List<Brush> =
        if (isImportedCategory(cat)) imported.filter { it.category == cat }
        else builtins.filter { it.category == cat }

    fun deleteBrush(id: String) = removeWhere { it.id == id }
    fun deleteCategory(cat: String) = removeWhere { it.category == cat }

    private fun removeWhere(pred: (Brush) -> Boolean) {
        val gone = imported.filter(pred)
        if (gone.isEmpty()) return
        for (b in gone) {
            File(dir, "${b.id}.png").delete()
            previews.remove(b.id)
        }
        imported = imported.filterNot(pred)
        val goneIds = gone.map { it.id }
        if (selected.id in goneIds) selected = builtins.first { it.id == "ink_studio" }
        if (eraserSelected.id in goneIds) eraserSelected = builtins.first { it.id == "er_hard" }
        // The stored index drops the lines of the removed ids, so brushes that an import has
        // saved but not yet posted to the list stay. The lock is shared with save, which appends
        // from the import thread.
        synchronized(this) {
            val cur = prefs.getString("index", "") ?: ""
            prefs.edit()
                .putString("index", cur.lines().filterNot { it.substringBefore('\t') in goneIds }.joinToString("\n"))
                .apply()
        }
    }

    /** Fırça önizlemesini bir kez çiz, sonra önbellekten oku. */
    private val previews = HashMap<String, ImageBitmap>()
    fun preview(b: Brush): ImageBitmap =
        previews.getOrPut(b.id) { renderPreview(b).asImageBitmap() }

    private fun renderPreview(b: Brush): Bitmap {
        val bmp = Bitmap.createBitmap(360, 64, Bitmap.Config.ARGB_8888)
        // Glow brushes preview in cyan at size 14 (64 × 0.22). Others preview in white at 32.
        val st = Stroke(if (b.glow > 0f) 0xFF19E6FFL.toInt() else 0xFFFFFFFF.toInt(),
            64f * (if (b.glow > 0f) 0.22f else 0.5f), false, 1f, null, b, b.id.hashCode())
        // 61 points run from x 22 to 338 along one sine wave of ±12.8 around y 32. Pressure rises
        // from 0.15 at the ends to 1 in the middle.
        for (i in 0..60) {
            val t = i / 60f; val x = 22f + t * (360f - 44f)
            val y = 64f / 2f + sin(t * 2 * Math.PI).toFloat() * 64f * 0.2f
            val pr = 0.15f + 0.85f * sin(t * Math.PI).toFloat()
            st.points.add(StrokePoint(x, y, pr.coerceIn(0.05f, 1f), 0f, 0L))
        }
        StrokeRenderer.drawFull(Canvas(bmp), st)
        return bmp
    }

    /** Tek bir dosyayı aktar; ABR dosyası birden çok fırça üretebilir.
     *  Dosya erişimi ve çözme işlemi ana iş parçacığını bloklamaz; sonuç ve hata
     *  ana iş parçacığına iletilir. */
    fun importUri(uri: Uri, done: (String) -> Unit) {
        // The imported update is posted before done, so the list is already current when done
        // runs.
        Thread {
            val msg = try {
                val bytes = ctx.contentResolver.openInputStream(uri)
                    ?.use { it.readBytes() } ?: throw IllegalArgumentException("Dosya açılamadı")
                val name = displayName(uri)
                // A null result means the bytes are not a decodable image, so they are parsed as
                // ABR.
                val direct = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                val tips = if (direct != null) {
                    // Düz görsel: tek uç olarak al; değilse ABR olarak çöz.
                    listOf(AbrImport.fromBitmap(direct).also { direct.recycle() })
                } else AbrImport.parseAbr(bytes)
                val added = tips.mapIndexed { i, tip ->
                    val label = if (tips.size == 1) name else "$name ${i + 1}"
                    // nanoTime plus the index keeps ids distinct within one batch.
                    val id = "imp_" + System.nanoTime() + "_" + i
                    // tip.alpha must hold at least w × h bytes. A shorter buffer throws and
                    // becomes the reported message.
                    val preview = Bitmap.createBitmap(tip.w, tip.h, Bitmap.Config.ALPHA_8).apply {
                        copyPixelsFromBuffer(ByteBuffer.wrap(tip.alpha))
                    }
                    save(id, label, name, tip, preview)
                    Brush(id, label, name, preview,
                        spacing = tip.spacing.coerceIn(0.03f, 1.5f), sizeJitter = 0.20f, opacityJitter = 0.90f)
                }
                main.post { imported = imported + added }
                "${added.size} fırça eklendi"
            } catch (e: Exception) {
                e.message ?: "İçe aktarma başarısız"
            }
            main.post { done(msg) }
        }.start()
    }

    /** Dosyanın orijinal adından uzantıyı ve ayırıcı sekmeyi temizleyerek alır. */
    private fun displayName(uri: Uri): String {
        val raw = try {
            ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME),
                null, null, null)?.use { c ->
                if (c.moveToFirst()) c.getString(0) else null
            }
        } catch (e: Exception) {
            null
        } ?: uri.lastPathSegment ?: "Fırça"
        // Tabs and newlines are replaced because they delimit the index. "Kalem.abr" becomes
        // "Kalem", and a name without a dot is kept whole.
        return raw.substringBeforeLast('.').replace('\t', ' ').replace('\n', ' ')
    }

    private fun save(id: String, name: String, category: String, t: AbrImport.Tip, tip: Bitmap) {
        // Alfa maskesini beyaz ARGB piksellere çevirip PNG olarak yaz.
        val bmp = Bitmap.createBitmap(t.w, t.h, Bitmap.Config.ARGB_8888)
        val px = IntArray(t.w * t.h)
        // The mask byte goes to the alpha channel over white, so 0x80 gives 0x80FFFFFF.
        for (i in px.indices) px[i] = ((t.alpha[i].toInt() and 0xFF) shl 24) or 0x00FFFFFF
        bmp.setPixels(px, 0, t.w, 0, 0, t.w, t.h)
        File(dir, "$id.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        bmp.recycle()
        val line = "$id\t$name\t${t.spacing}\t$category"
        synchronized(this) {
            val cur = prefs.getString("index", "") ?: ""
            prefs.edit().putString("index", if (cur.isEmpty()) line else "$cur\n$line").apply()
        }
    }

    private fun loadImported(): List<Brush> {
        val raw = prefs.getString("index", "") ?: ""
        if (raw.isEmpty()) return emptyList()
        return raw.split("\n").mapNotNull { line ->
            val p = line.split("\t")
            // Lines with fewer than three fields are skipped. An unparsable spacing falls back to
            // 0.2.
            if (p.size < 3) return@mapNotNull null
            val f = File(dir, "${p[0]}.png")
            if (!f.exists()) return@mapNotNull null
            val bmp = BitmapFactory.decodeFile(f.path) ?: return@mapNotNull null
            val tip = bmp.extractAlpha(); bmp.recycle()
            // 4. sütun = kategori; yoksa genel etiket.
            val cat = p.getOrNull(3) ?: BrushDefaults.IMPORTED
            Brush(
                id = p[0], name = p[1], category = cat, tip = tip,
                spacing = (p[2].toFloatOrNull() ?: 0.2f).coerceIn(0.03f, 1.5f),
                sizeJitter = 0.20f, opacityJitter = 0.90f
            )
        }
    }
}
