/*
 * Rasterizes strokes into a row-major ARGB pixel array, flood-fills that array from a tapped pixel
 * into a run mask, and traces runs into an outline Path. The output of render feeds region as px.
 * The FillShape that region returns stores runs as flat (row, start, exclusive end) triples,
 * ordered by row and then by x, which is the layout contour expects. A near-transparent seed
 * selects connected low-alpha pixels and may grow into adjacent ink; any other seed selects
 * connected pixels close to its color. IntList is the growable buffer used for stacks, runs and
 * edges.
 */
package com.daltario.studio.canvas

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sign

object Filler {
    private const val TOLERANCE = 48 // kanal başına izin verilen en büyük fark
    private const val EMPTY_ALPHA = 100 // boş hedefte bu alfanın altındaki pikseller bölgeye girer
    private const val TARGET_EMPTY = 40 // tıklanan pikselin alfası bu değere kadarsa hedef boş sayılır
    private const val DILATE = 2 // yalnızca BOŞ hedefte: bölgenin mürekkebe doğru genişleme adımı
    /**
     * In contour, edge x values go up to w inclusive, so w must stay below this stride for the
     * keys to stay unique.
     */
    private const val KEY_STRIDE = 8192 // uç nokta anahtarı: x + y * KEY_STRIDE, x < KEY_STRIDE gerekir

    /**
     * Draws the optional base first and then each stroke in list order onto a temporary bitmap, so
     * later strokes cover earlier ones. The bitmap is recycled even when drawing throws.
     */
    fun render(strokes: List<Stroke>, w: Int, h: Int, base: ((Canvas) -> Unit)? = null): IntArray {
        val pixels = IntArray(w * h)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        try {
            val c = Canvas(bmp)
            val rect = RectF(0f, 0f, w.toFloat(), h.toFloat())
            base?.invoke(c)
            strokes.forEach { st -> StrokeRenderer.drawElement(c, st, rect) }
            // With stride w, pixel (x, y) lands at index y * w + x, which is the layout region
            // indexes with.
            bmp.getPixels(pixels, 0, w, 0, 0, w, h)
        } finally {
            bmp.recycle()
        }
        return pixels
    }

    /** ARGB kanallarındaki en büyük fark TOLERANCE içindeyse iki renk benzerdir. */
    fun similar(
        p: Int,
        tgt: Int,
    ): Boolean {
        // ushr keeps alpha unsigned; shr would turn an alpha of 0xFF into -1.
        val da = abs((p ushr 24) - (tgt ushr 24))
        val dr = abs(((p shr 16) and 0xFF) - ((tgt shr 16) and 0xFF))
        val dg = abs(((p shr 8) and 0xFF) - ((tgt shr 8) and 0xFF))
        val db = abs((p and 0xFF) - (tgt and 0xFF))
        // For example, 0xFF102030 and 0xFF403030 differ by 48 in red only and count as similar; a
        // red gap of 49 would not.
        return maxOf(da, dr, dg, db) <= TOLERANCE
    }

    /** Tüm yüzeyi kaplayan şekil: her satır için tek bir [0, w) çalışması. */
    fun fullShape(
        w: Int,
        h: Int,
    ): FillShape {
        // There is one run per row, so the shape's run count is h.
        val runs = IntArray(3 * h)
        for (y in 0 until h) {
            val i = y * 3
            runs[i] = y
            runs[i + 1] = 0
            runs[i + 2] = w
        }
        return FillShape(runs, h)
    }

    /** Tıklanan noktadan taşma dolgusu; bölge (satır, baş, son) çalışmaları olarak
     *  maskeye dönüşür. Boş hedefte (exact değilse) bölge kenarındaki mürekkebe
     *  DILATE adım genişletilir. null = boş bölge. */
    fun region(
        px: IntArray,
        w: Int,
        h: Int,
        sx: Int,
        sy: Int,
        color: Int,
        lockAtop: Boolean,
        exact: Boolean = false,
    ): FillMask? {
        // sx must lie in [0, w) and sy in [0, h), and px must hold w * h pixels in render's
        // layout.
        val start = sy * w + sx
        val tgt = px[start]
        // In empty mode, color is ignored and only alpha decides membership; otherwise ARGB
        // similarity to the seed's color decides.
        val emptyMode = (tgt ushr 24) <= TARGET_EMPTY
        val filled = BooleanArray(w * h)
        var count = 0
        val stack = IntList()
        stack.add(start)
        while (stack.count > 0) {
            // Popping from the end makes the stack LIFO. A pixel pushed twice is skipped by the
            // filled check on the next line.
            val idx = stack.data[--stack.count]
            if (filled[idx] || !inRegion(px[idx], tgt, emptyMode)) continue
            val y = idx / w
            val row = y * w
            var xl = idx - row
            var xr = xl
            // scanline: satırı sola ve sağa, bölge bitene dek genişlet
            while (xl > 0) {
                val ni = row + xl - 1
                if (filled[ni] || !inRegion(px[ni], tgt, emptyMode)) break
                xl--
            }
            while (xr < w - 1) {
                val ni = row + xr + 1
                if (filled[ni] || !inRegion(px[ni], tgt, emptyMode)) break
                xr++
            }
            for (x in xl..xr) filled[row + x] = true
            // count covers flood pixels only; pixels added by dilation are not counted.
            count += xr - xl + 1
            // üst ve alt satırda, doldurulacak her kesintisiz parçadan bir tohum yığına girer
            for (ny in intArrayOf(y - 1, y + 1)) {
                if (ny !in 0 until h) continue
                val nrow = ny * w
                var inRun = false
                for (x in xl..xr) {
                    val ni = nrow + x
                    if (!filled[ni] && inRegion(px[ni], tgt, emptyMode)) {
                        if (!inRun) {
                            stack.add(ni)
                            inRun = true
                        }
                    } else {
                        inRun = false
                    }
                }
            }
        }
        if (count == 0) return null
        if (emptyMode && !exact) {
            // bölge, komşu mürekkep piksellerine doğru her adımda bir piksel büyür
            repeat(DILATE) {
                val grow = IntList()
                for (y in 0 until h) {
                    val row = y * w
                    for (x in 0 until w) {
                        val idx = row + x
                        if (!filled[idx]) continue
                        if (x > 0 && !filled[idx - 1] && (px[idx - 1] ushr 24) >= EMPTY_ALPHA) grow.add(idx - 1)
                        if (x < w - 1 && !filled[idx + 1] && (px[idx + 1] ushr 24) >= EMPTY_ALPHA) grow.add(idx + 1)
                        if (y > 0 && !filled[idx - w] && (px[idx - w] ushr 24) >= EMPTY_ALPHA) grow.add(idx - w)
                        if (y < h - 1 && !filled[idx + w] && (px[idx + w] ushr 24) >= EMPTY_ALPHA) grow.add(idx + w)
                    }
                }
                for (k in 0 until grow.count) filled[grow.data[k]] = true
            }
        }
        // Rows are scanned top to bottom and runs left to right with exclusive ends, which gives
        // the row-sorted order contour needs. A row with two separate filled stretches yields two
        // triples.
        val pxRle = IntList()
        for (y in 0 until h) {
            val row = y * w
            var x = 0
            while (x < w) {
                if (filled[row + x]) {
                    val s = x
                    while (x < w && filled[row + x]) x++
                    pxRle.add(y)
                    pxRle.add(s)
                    pxRle.add(x)
                } else {
                    x++
                }
            }
        }
        // An empty target always gives UNDER; lockAtop only matters for non-empty targets.
        val mode = if (emptyMode) FillMode.UNDER else if (lockAtop) FillMode.ATOP else FillMode.OVER
        // Alpha is forced to 0xFF, so 0x80FF0000 becomes 0xFFFF0000.
        val colOpaque = color or (0xFF shl 24)
        // The buffer can be longer than its count, so it is trimmed before it becomes the shape's
        // run array.
        val finalRuns = pxRle.data.copyOf(pxRle.count)
        val shape = FillShape(finalRuns, finalRuns.size / 3)
        return FillMask(colOpaque, shape, mode)
    }

    private fun inRegion(
        p: Int,
        tgt: Int,
        emptyMode: Boolean,
    ): Boolean = if (emptyMode) (p ushr 24) < EMPTY_ALPHA else similar(p, tgt)

    /** Satıra göre sıralı (satır, baş, son) çalışmalarından şeklin dış ve iç
     *  sınırlarını kapalı eğriler olarak çıkarır. */
    fun contour(
        runs: IntArray,
        n: Int,
    ): Path {
        // n is the number of triples. They must be sorted by row, with each row's runs ordered
        // left to right and not overlapping.
        val path = Path()
        if (n == 0) return path
        var maxRow = 0
        for (k in 0 until n) maxRow = max(maxRow, runs[k * 3])
        // rslice[r] is the index of row r's first run, so row r's runs span rslice[r] until
        // rslice[r + 1]. The two extra slots let the loop read rslice[r + 2] at maxRow.
        val rslice = IntArray(maxRow + 3) { -1 }
        for (k in 0 until n) if (rslice[runs[k * 3]] == -1) rslice[runs[k * 3]] = k
        rslice[maxRow + 1] = n
        rslice[maxRow + 2] = n
        // çalışması olmayan satırlar, sonraki dolu satırın başlangıç indeksini alır
        run {
            var prevStart = n
            for (row in maxRow downTo 0)
                // For example, with runs only in rows 0 and 2, row 1 gets row 2's start index,
                // which makes its slice empty.
                if (rslice[row] == -1) rslice[row] = prevStart else prevStart = rslice[row]
        }
        val sx = IntList()
        val sy = IntList()
        val ex = IntList()
        val ey = IntList()

        fun edge(
            x0: Int,
            y0: Int,
            x1: Int,
            y1: Int,
        ) {
            sx.add(x0)
            sy.add(y0)
            ex.add(x1)
            ey.add(y1)
        }
        var r = 0
        var prevRow = 0
        while (true) {
            val s0 = rslice[r]
            val s1 = rslice[r + 1]
            if (s0 != s1) {
                // p..p1 spans the previous row's runs. On row 0 both are 0, so the whole top of
                // each run becomes an edge.
                var p = if (r > 0) rslice[r - 1] else 0
                val p1 = if (r > 0) s0 else 0
                var q = s1
                val n1 = rslice[r + 2]
                for (k in s0 until s1) {
                    val left = runs[k * 3 + 1]
                    val right = runs[k * 3 + 2]
                    // Edges are directed: left sides go upward, right sides downward, top edges
                    // rightward and bottom edges leftward, so each boundary forms a closed cycle.
                    edge(left, r + 1, left, r)
                    edge(right, r, right, r + 1)
                    // üst kenar: önceki satırın örtmediği kısımlar, soldan sağa
                    while (p < p1 && runs[p * 3 + 2] <= left) p++
                    var bl = left
                    // p only moves forward because this row's runs come left to right. bl is the
                    // leftmost x not yet covered, and each gap before a covering run becomes a top
                    // edge. For example, run [0, 10) under previous runs [2, 4) and [6, 8) gives
                    // top edges 0–2, 4–6 and 8–10.
                    for (j in p until p1) {
                        val ps = runs[j * 3 + 1]
                        if (ps >= right || bl >= right) break
                        val pe = runs[j * 3 + 2]
                        if (ps > bl) edge(bl, r, ps, r)
                        bl = max(bl, pe)
                    }
                    if (bl < right) edge(bl, r, right, r)
                    // alt kenar: sonraki satırın örtmediği kısımlar, sağdan sola
                    while (q < n1 && runs[q * 3 + 2] <= left) q++
                    var cur = left
                    // This is the same gap walk against the next row, but each segment is emitted
                    // right to left to keep the bottom direction.
                    for (j in q until n1) {
                        val ps = runs[j * 3 + 1]
                        if (ps >= right || cur >= right) break
                        val pe = runs[j * 3 + 2]
                        if (ps > cur) edge(ps, r + 1, cur, r + 1)
                        cur = max(cur, pe)
                    }
                    if (cur < right) edge(right, r + 1, cur, r + 1)
                }
            }
            prevRow = r
            r += 1
            // Row maxRow is the last row processed, since no later row has runs.
            if (prevRow == maxRow) break
        }
        val edges = sx.count
        // başlangıç noktası anahtarından son eklenen kenara; aynı noktadan çıkan kenarlar nextSame ile zincirlenir
        val byStart = HashMap<Int, Int>(edges * 2)
        val nextSame = IntArray(edges)
        for (v in 0 until edges) {
            val key = sy.data[v] * KEY_STRIDE + sx.data[v]
            nextSame[v] = byStart[key] ?: -1
            byStart[key] = v
        }
        val used = BooleanArray(edges)
        // Called with the same index twice, sdx and sdy give that edge's unit direction, because
        // every edge is axis-aligned.
        fun sdx(
            a: Int,
            b: Int,
        ) = (ex.data[a] - sx.data[b]).sign

        fun sdy(
            a: Int,
            b: Int,
        ) = (ey.data[a] - sy.data[b]).sign
        for (start in 0 until edges) {
            if (used[start]) continue
            path.moveTo(sx.data[start].toFloat(), sy.data[start].toFloat())
            var v = start
            while (true) {
                used[v] = true
                val nk = ey.data[v] * KEY_STRIDE + ex.data[v]
                val dx0 = sdx(v, v)
                val dy0 = sdy(v, v)
                var next = -1
                var bestCross = Int.MIN_VALUE
                var chain = byStart[nk] ?: -1
                // bitiş noktasından çıkan kullanılmamış kenarlardan çapraz çarpımı en büyük olan seçilir
                while (chain != -1) {
                    if (!used[chain]) {
                        // For example, when heading right (1, 0), a downward candidate (0, 1)
                        // scores 1, a straight one scores 0 and an upward one scores −1, so the
                        // downward edge wins.
                        val cr = dx0 * sdy(chain, chain) - dy0 * sdx(chain, chain)
                        if (cr > bestCross) {
                            bestCross = cr
                            next = chain
                        }
                    }
                    chain = nextSame[chain]
                }
                // When no unused edge leaves the end point, the cycle is back at its start and the
                // subpath is closed.
                if (next == -1) {
                    path.close()
                    break
                }
                // yön değişmiyorsa ara nokta eklenmez
                if (dx0 != sdx(next, next) || dy0 != sdy(next, next)) path.lineTo(ex.data[v].toFloat(), ey.data[v].toFloat())
                v = next
            }
        }
        return path
    }

    /** Gerektikçe iki katına büyüyen int tamponu. */
    private class IntList {
        /**
         * data can have more slots than count; only the first count entries are valid.
         */
        var data = IntArray(1024)
        var count = 0

        fun add(v: Int) {
            // Doubling from the initial 1024 slots keeps appends amortized constant.
            if (count == data.size) data = data.copyOf(count * 2)
            data[count++] = v
        }
    }
}
