/*
 * Saves a document as a gzip-compressed binary stream in a project directory, with imported images
 * kept as separate PNG files beside it, and loads it back. write first saves any missing image
 * files. It then streams the header, the animation settings and every layer into a temporary file,
 * renames that file over the project file, and deletes unreferenced img_*.png files. read follows
 * the same field order, skips fields that older versions lack, clamps ranges, falls back to
 * defaults for unknown enum ordinals, and resolves brushes through a lookup that the caller passes
 * in. The count and array helpers check lengths and grow buffers in chunks, so a corrupt count
 * cannot force a huge allocation up front.
 */
package com.daltario.studio.project

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.daltario.studio.canvas.AnimConfig
import com.daltario.studio.canvas.AnimRole
import com.daltario.studio.canvas.Brush
import com.daltario.studio.canvas.FillMask
import com.daltario.studio.canvas.FillMode
import com.daltario.studio.canvas.FillShape
import com.daltario.studio.canvas.LayerBlend
import com.daltario.studio.canvas.LoopMode
import com.daltario.studio.canvas.Stroke
import com.daltario.studio.canvas.StrokePoint
import com.daltario.studio.canvas.WetSnapshot
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * Proje (.ink) biçimi v4.
 * Dizin yapısı:
 * <pre>
 *   project.ink     tüm grafik + animasyon verisi (gzip)
 *   img_*.png       içeri aktarılmış görsel katmanları
 * </pre>
 * Grafik özgün şekilde tutulur: çizgiler **nokta nokta**
 * (x, y, basınç, eğim), dolgular **aralık (run) dizisi** olarak.
 * <pre>
 * ── project.ink ───────────────────────────────────────────
 * başlık: MAGIC, VERSION (1..4)
 * belge: docW, docH, paperColor, paperVisible,
 *   nameCounter, wetCounter, activeIndex
 * [v2] anim: enabled, fps, loop(int), onionBefore, onionAfter,
 *   onionOpacity(float), onionTint, autoNew
 * [v3] pixelCell(int)
 * [v4] raster(bool)
 * katmanlar: count:int
 * her katman: id, ad, visible, opacity, blend(int), locked,
 *   alphaLock, clipping, [v2] role(byte), hold(byte)
 *   ardından görsel: has:bool [+ ad:utf, 9×matris:f]
 *   ardından ıslak: var:byte; 1 ise w, h, 7×(uzunluk:int + 2×uzunluk bayt)
 *   ıslak yoksa öğeler: count:int + öğe
 * öğe: tür:byte (0=çizgi | 1=dolgu)
 * çizgi: renk, kalınlık, eraser, opacity, fırça kimliği(utf),
 *   seed, alphaLock, [v3] cell(int),
 *   pcount:int + pcount×[x:f, y:f, pressure:f, tilt:f]
 * dolgu: renk, mode(byte), runCount:int + runCount×3 int
 * </pre>
 */
object ProjectIO {
    const val FILE = "project.ink"
    /**
     * First int of every project stream; read rejects any file whose first int differs.
     */
    private const val MAGIC = 1229867865
    /**
     * Written into every file; read accepts this version or lower and supplies defaults for fields
     * added in later versions.
     */
    private const val VERSION = 4
    /**
     * Caps initial list and array capacities and the block size of readShorts, so memory grows
     * only as data actually arrives.
     */
    private const val CHUNK = 65536

    // ─────────────────────────────────────────────── YAZ

    fun write(dir: File, doc: DocData) {
        // The result of mkdirs is ignored; if the directory cannot be created, the following file
        // opens throw instead.
        dir.mkdirs()
        // görseller ayrı dosyaya
        for (ld in doc.layers) {
            val img = ld.image
            val name = ld.imageName
            if (img != null && name != null) {
                val f = File(dir, name)
                // An existing file is never overwritten, so a bitmap is saved only the first time
                // its name appears; a changed bitmap kept under the same name is not rewritten.
                if (!f.exists()) {
                    FileOutputStream(f).use { img.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
            }
        }
        // The whole file is written and closed as .tmp, then replaces project.ink in one atomic
        // rename; a failed rename throws and leaves the old file in place.
        val tmp = File(dir, FILE + ".tmp")
        // Closing the outer stream through use also finishes the gzip trailer, which must happen
        // before the rename below.
        DataOutputStream(BufferedOutputStream(
            GZIPOutputStream(FileOutputStream(tmp), 65536), 65536)
        ).use { out ->
            out.writeInt(MAGIC); out.writeInt(VERSION)
            out.writeInt(doc.docW); out.writeInt(doc.docH)
            out.writeInt(doc.paperColor); out.writeBoolean(doc.paperVisible)
            out.writeInt(doc.nameCounter); out.writeInt(doc.wetCounter)
            out.writeInt(doc.activeIndex)
            val a = doc.anim
            out.writeBoolean(a.enabled)
            out.writeInt(a.fps)
            // Enums are stored by ordinal, so reordering LoopMode, LayerBlend, AnimRole or
            // FillMode changes how existing files are read back.
            out.writeInt(a.loop.ordinal)
            out.writeInt(a.onionBefore)
            out.writeInt(a.onionAfter)
            out.writeFloat(a.onionOpacity)
            out.writeBoolean(a.onionTint)
            out.writeBoolean(a.autoNew)
            out.writeInt(doc.pixelCell)
            out.writeBoolean(doc.raster)
            out.writeInt(doc.layers.size)
            for (ld in doc.layers) {
                out.writeInt(ld.id); out.writeUTF(ld.name)
                out.writeBoolean(ld.visible); out.writeFloat(ld.opacity)
                out.writeInt(ld.blend.ordinal)
                out.writeBoolean(ld.locked); out.writeBoolean(ld.alphaLock)
                out.writeBoolean(ld.clipping)
                out.writeByte(ld.role.ordinal)
                // Clamped to 0..120 so the value fits in one signed byte; read applies the same
                // range.
                out.writeByte(ld.hold.coerceIn(0, 120))
                // The image block is written only when both the name and the matrix exist; read
                // expects exactly 9 matrix floats after the name.
                out.writeBoolean(ld.imageName != null && ld.imageMatrix != null)
                if (ld.imageName != null && ld.imageMatrix != null) {
                    out.writeUTF(ld.imageName)
                    for (m in ld.imageMatrix) out.writeFloat(m)
                }
                val snapPack = ld.wet
                // read treats only the value 1 as a wet layer, so any other byte there means a
                // stroke list follows.
                out.writeByte(if (snapPack == null) 0 else 1)
                if (snapPack != null) {
                    // Islak katman: w, h, ardından anlık görüntünün kısa dizileri
                    out.writeInt(snapPack.w); out.writeInt(snapPack.h)
                    // read always expects exactly 7 arrays here, each stored as a length followed
                    // by two bytes per value.
                    for (arr in snapPack.snap.arrays) {
                        out.writeInt(arr.size)
                        // her kısa int 2 bayt yaz
                        val bb = ByteBuffer.allocate(arr.size * 2)
                        bb.asShortBuffer().put(arr)
                        out.write(bb.array())
                    }
                } else {
                    // Wet layers write no strokes at all, and read gives them an empty list.
                    out.writeInt(ld.strokes.size)
                    for (s in ld.strokes) writeElement(out, s)
                }
            }
        }
        // geçici dosyayı yerine koy + kullanılmayan görselleri temizle
        java.nio.file.Files.move(tmp.toPath(), File(dir, FILE).toPath(), java.nio.file.StandardCopyOption.ATOMIC_MOVE)
        // Every layer's imageName counts as used, even without a matrix; listFiles returns null
        // when the directory cannot be listed, and cleanup is then skipped.
        val used = doc.layers.mapNotNull { it.imageName }.toSet()
        dir.listFiles { f -> f.name.startsWith("img_") && f.name.endsWith(".png") }
            ?.forEach { if (it.name !in used) it.delete() }
    }

    private fun writeElement(out: DataOutputStream, e: Stroke) {
        val fill = e.fill
        // A stroke that carries a fill is always saved as a fill element, so its line fields such
        // as size and brush are not stored.
        if (fill != null) {
            out.writeByte(1)
            out.writeInt(fill.color)
            out.writeByte(fill.mode.ordinal)
            out.writeInt(fill.shape.runCount)
            // Runs are triples of ints; only the first runCount×3 values are written, e.g.
            // runCount 2 writes 6 ints even if the runs array is longer.
            for (i in 0 until fill.shape.runCount * 3) out.writeInt(fill.shape.runs[i])
        } else {
            out.writeByte(0)
            out.writeInt(e.color)
            out.writeFloat(e.size)
            out.writeBoolean(e.eraser)
            out.writeFloat(e.opacity)
            out.writeUTF(e.brush.id)
            out.writeInt(e.seed)
            out.writeBoolean(e.alphaLock)
            out.writeInt(e.cell)
            out.writeInt(e.points.size)
            // Each point takes 16 bytes; the point's timestamp is not stored, and read sets it to
            // 0.
            for (p in e.points) {
                out.writeFloat(p.x)
                out.writeFloat(p.y)
                out.writeFloat(p.pressure)
                out.writeFloat(p.tilt)
            }
        }
    }

    // ─────────────────────────────────────────────── OKU

    fun read(dir: File, brushById: (String) -> Brush): DocData {
        val f = File(dir, FILE)
        DataInputStream(BufferedInputStream(
            GZIPInputStream(FileInputStream(f), 65536), 65536)
        ).use { inp ->
            if (inp.readInt() != MAGIC) throw IllegalArgumentException("Geçersiz proje dosyası")
            val ver = inp.readInt()
            // Only newer versions are refused; older files continue with version-dependent
            // defaults.
            if (ver > VERSION) throw IllegalArgumentException("Bu proje daha yeni bir sürümle kaydedilmiş")
            val docW = inp.readInt(); val docH = inp.readInt()
            val paperColor = inp.readInt(); val paperVisible = inp.readBoolean()
            val nameCounter = inp.readInt(); val wetCounter = inp.readInt()
            val activeIndex = inp.readInt()

            // Version 1 files have no animation block and keep the default config.
            var anim = AnimConfig()
            if (ver >= 2) {
                // Arguments are evaluated in the order written, matching the field order of write;
                // values are clamped (fps 1..60, onion counts 0..5, opacity 0.05..0.9).
                anim = AnimConfig(
                    enabled = inp.readBoolean(),
                    fps = inp.readInt().coerceIn(1, 60),
                    loop = LoopMode.entries.let { arr ->
                        val idx = inp.readInt()
                        if (idx in arr.indices) arr[idx] else LoopMode.LOOP
                    },
                    onionBefore = inp.readInt().coerceIn(0, 5),
                    onionAfter = inp.readInt().coerceIn(0, 5),
                    onionOpacity = inp.readFloat().coerceIn(0.05f, 0.9f),
                    onionTint = inp.readBoolean(),
                    autoNew = inp.readBoolean()
                )
            }
            val pixelCell = if (ver >= 3) inp.readInt().coerceIn(0, 512) else 0
            val raster = if (ver >= 4) inp.readBoolean() else false

            val layerCount = readCount(inp)
            // Capacity is capped at CHUNK, so a forged count of two billion reserves only 65536
            // slots, and a truncated file ends in an EOF exception.
            val layers = ArrayList<LayerData>(minOf(layerCount, CHUNK))
            for (li in 0 until layerCount) {
                val id = inp.readInt(); val name = inp.readUTF()
                val visible = inp.readBoolean(); val opacity = inp.readFloat()
                val blend = LayerBlend.entries.let { arr ->
                    val idx = inp.readInt(); if (idx in arr.indices) arr[idx] else LayerBlend.NORMAL
                }
                val locked = inp.readBoolean(); val alphaLock = inp.readBoolean()
                val clipping = inp.readBoolean()
                var role = AnimRole.FRAME; var hold = 0
                if (ver >= 2) {
                    role = AnimRole.entries.let { arr ->
                        val idx = inp.readByte().toInt()
                        if (idx in arr.indices) arr[idx] else AnimRole.FRAME
                    }
                    hold = inp.readByte().toInt().coerceIn(0, 120)
                }
                var img: Bitmap? = null; var imgName: String? = null; var matrix: FloatArray? = null
                if (inp.readBoolean()) {
                    imgName = inp.readUTF()
                    matrix = FloatArray(9) { inp.readFloat() }
                    // If decoding fails (missing or unreadable file), the name and matrix are
                    // cleared; a later write then treats that PNG as unused and deletes it if
                    // present.
                    img = BitmapFactory.decodeFile(File(dir, imgName).path,
                        BitmapFactory.Options().apply {
                            inMutable = true
                            inPreferredConfig = Bitmap.Config.ARGB_8888
                        })
                    if (img == null) { imgName = null; matrix = null }
                }
                val hasWet = inp.readByte().toInt() == 1
                if (hasWet) {
                    val w = inp.readInt(); val h = inp.readInt()
                    // The unit 2 makes readCount reject lengths whose byte size n×2 would overflow
                    // an Int.
                    val arrs = Array(7) {
                        val n = readCount(inp, 2)
                        readShorts(inp, n)
                    }
                    val snap = WetSnapshot(arrs)
                    val packWet = WetPack(w, h, snap)
                    layers.add(LayerData(id, name, visible, opacity, blend, locked,
                        alphaLock, clipping, emptyList(), packWet, img, imgName, matrix,
                        role, hold))
                } else {
                    val ec = readCount(inp)
                    val strokes = ArrayList<Stroke>(minOf(ec, CHUNK))
                    for (ei in 0 until ec) strokes.add(readElement(inp, brushById, ver))
                    layers.add(LayerData(id, name, visible, opacity, blend, locked,
                        alphaLock, clipping, strokes, null, img, imgName, matrix, role, hold))
                }
            }
            // activeIndex is clamped into the loaded layers, e.g. 7 with 3 layers becomes 2; with
            // no layers it becomes 0.
            return DocData(docW, docH, paperColor, paperVisible, layers,
                activeIndex.coerceIn(0, maxOf(0, layers.size - 1)),
                nameCounter, wetCounter, anim, pixelCell, raster)
        }
    }

    /**
     * Only a type byte of 1 is read as a fill; every other value is read as a line stroke.
     */
    private fun readElement(inp: DataInputStream,
                            brushById: (String) -> Brush,
                            ver: Int): Stroke {
        val type = inp.readByte()
        return if (type.toInt() == 1) {
            val color = inp.readInt()
            val mode = FillMode.entries.let { arr ->
                val idx = inp.readByte().toInt(); if (idx in arr.indices) arr[idx] else FillMode.OVER
            }
            // The unit 3 keeps rc×3 within Int range: the largest accepted rc is 715827882, giving
            // 2147483646 ints.
            val rc = readCount(inp, 3)
            val runs = readInts(inp, rc * 3)
            // Fills are rebuilt with size 0 and opacity 1, and the color is kept both on the
            // stroke and in the mask.
            Stroke(
                color = color, size = 0f, eraser = false, opacity = 1f,
                fill = FillMask(color, FillShape(runs, rc), mode))
        } else {
            val color = inp.readInt(); val size = inp.readFloat()
            val eraser = inp.readBoolean(); val opacity = inp.readFloat()
            val brushId = inp.readUTF(); val brush = brushById(brushId)
            val seed = inp.readInt()
            val alphaLock = inp.readBoolean()
            // The per-stroke cell exists only from version 3; earlier strokes get 0, and stored
            // values are clamped to 0..512.
            val cell = if (ver >= 3) inp.readInt().coerceIn(0, 512) else 0
            val st = Stroke(
                color = color, size = size, eraser = eraser, opacity = opacity,
                fill = null, brush = brush, seed = seed, alphaLock = alphaLock, cell = cell)
            val pc = readCount(inp)
            st.points.ensureCapacity(minOf(pc, CHUNK))
            for (i in 0 until pc) {
                // The four floats are read in argument order x, y, pressure, tilt, matching the
                // order of writeElement.
                st.points.add(StrokePoint(inp.readFloat(), inp.readFloat(),
                    inp.readFloat(), inp.readFloat(), 0L))
            }
            st
        }
    }

    /**
     * Rejects negative counts and counts whose total n×unit would exceed Int.MAX_VALUE; e.g. with
     * unit 2, 1100000000 is refused because it is above 1073741823.
     */
    private fun readCount(inp: DataInputStream, unit: Int = 1): Int {
        val n = inp.readInt()
        if (n < 0 || n > Int.MAX_VALUE / unit) throw IllegalArgumentException("Geçersiz proje dosyası")
        return n
    }

    /**
     * Reads n big-endian shorts in blocks of up to CHUNK through one reused 128 KiB buffer,
     * doubling the output but never past n; for n=150000 the sizes go 65536, then 131072, then
     * 150000, and n=0 returns an empty array.
     */
    private fun readShorts(inp: DataInputStream, n: Int): ShortArray {
        var out = ShortArray(minOf(n, CHUNK))
        val buf = ByteArray(CHUNK * 2)
        var filled = 0
        while (filled < n) {
            val k = minOf(CHUNK, n - filled)
            inp.readFully(buf, 0, k * 2)
            if (filled + k > out.size) {
                // The new size is computed in Long so that doubling a large array cannot overflow
                // before it is clamped to n.
                out = out.copyOf(minOf(n.toLong(), maxOf(out.size * 2L, (filled + k).toLong())).toInt())
            }
            ByteBuffer.wrap(buf, 0, k * 2).asShortBuffer().get(out, filled, k)
            filled += k
        }
        return out
    }

    /**
     * Reads n ints one by one, doubling capacity when it is full and never past n; for n=100000 it
     * starts at 65536 and grows once to 100000, and n=0 returns an empty array.
     */
    private fun readInts(inp: DataInputStream, n: Int): IntArray {
        var out = IntArray(minOf(n, CHUNK))
        for (i in 0 until n) {
            if (i == out.size) out = out.copyOf(minOf(n.toLong(), out.size * 2L).toInt())
            out[i] = inp.readInt()
        }
        return out
    }
}
