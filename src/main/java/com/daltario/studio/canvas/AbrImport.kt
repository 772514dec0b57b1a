/*
 * Turns the bytes of a Photoshop .abr brush file, or a bitmap, into grayscale masks of at most 400
 * pixels per side. parseAbr reads the big-endian version at offset 0 and sends the data to the old
 * section-table reader or to the 8BIM record reader. Both readers end in tryImage, which checks a
 * candidate header at an offset, decodes raw or PackBits rows, then runs fixPolarity and
 * scaleDown. Damaged records are skipped rather than reported, so the only errors callers see are
 * the require checks and an unsupported version.
 */
package com.daltario.studio.canvas

import android.graphics.Bitmap

/** Photoshop .abr (Adobe Brush) dosyalarından maske tabanlı fırça ucu çıkarır.
 *  v1/v2 (bölüm tablosu) ve v6–v12 (8BIM kayıtları, samp bölümü) düzenlerini okur.
 *  Okunamayan dosyada IllegalArgumentException fırlatılır. */
object AbrImport {

    /**
     * One brush tip. alpha holds w*h bytes row by row, where 0 means no paint. spacing is a
     * fraction of the tip size.
     */
    class Tip(val w: Int, val h: Int, val alpha: ByteArray, val spacing: Float)

    fun parseAbr(data: ByteArray): List<Tip> {
        require(data.size >= 8) { "Dosya çok küçük" }
        val version = readUnsignedShort(data, 0)
        val tips = when (version) {
            1, 2 -> parseV12(data, version)
            in 6..12 -> parseV6(data)
            else -> throw IllegalArgumentException("Desteklenmeyen ABR sürümü ($version)")
        }
        require(tips.isNotEmpty()) { "Dosyada okunabilir fırça ucu bulunamadı" }
        /**
         * Each reader already stops at MAX_TIPS. This take keeps the same cap no matter which
         * reader ran.
         */
        return tips.take(MAX_TIPS)
    }

    /** Bir görselden tek uç çıkarır: alfa kanalı varsa o maske; opak görselde
     *  ters luminans. Polarite düzeltme aynı sezgisel. */
    fun fromBitmap(src: Bitmap): Tip {
        // MAX_DIM'i aşan görseli küçült.
        val scale = minOf(1f, MAX_DIM.toFloat() / maxOf(src.width, src.height))
        // Shrinks a 1000x500 image to 400x200 (scale 0.4). Images at or under 400 px are used as
        // they are.
        val bmp = if (scale < 1f)
            Bitmap.createScaledBitmap(src, maxOf(1, (src.width * scale).toInt()), maxOf(1, (src.height * scale).toInt()), true)
        else src
        val w = bmp.width; val h = bmp.height
        val pixels = IntArray(w * h)
        bmp.getPixels(pixels, 0, w, 0, 0, w, h)
        var minAlpha = 255
        for (p in pixels) { val a = p ushr 24; if (a < minAlpha) minAlpha = a }
        val alpha = ByteArray(w * h)
        // The alpha channel is used only when some pixel is clearly see-through. Otherwise an
        // opaque image is read as dark ink on a light ground, so its luminance is inverted.
        if (bmp.hasAlpha() && minAlpha < 250) {
            for (i in pixels.indices) alpha[i] = (pixels[i] ushr 24).toByte()
        } else {
            for (i in pixels.indices) {
                val p = pixels[i]
                val lum = ((p shr 16) and 255) * 0.299f + ((p shr 8) and 255) * 0.587f + (p and 255) * 0.114f
                alpha[i] = (255 - lum.toInt()).toByte()
            }
            fixPolarity(alpha, w, h)
        }
        // Only the scaled copy made here is recycled. The caller's bitmap is left alone.
        if (bmp !== src) bmp.recycle()
        return Tip(w, h, alpha, 0.15f)
    }

    // ── yardımcılar ──
    private fun r8(d: ByteArray, p: Int) = d[p].toInt() and 0xFF
    private fun readUnsignedShort(d: ByteArray, p: Int) = (r8(d, p) shl 8) or r8(d, p + 1)
    private fun rU16(d: ByteArray, p: Int) = readUnsignedShort(d, p)
    /**
     * The first byte is shifted left by 24, so a high bit gives a negative Int. Callers treat
     * negative sizes as a stop.
     */
    private fun rI32(d: ByteArray, p: Int) = (r8(d, p) shl 24) or (r8(d, p + 1) shl 16) or (r8(d, p + 2) shl 8) or r8(d, p + 3)

    // ── v6–v12: 8BIM kaydı dizisi -> samp bölümü -> örnekler ──
    private fun parseV6(d: ByteArray): List<Tip> {
        val out = ArrayList<Tip>()
        // Records start after the two-byte version and the two bytes that follow it.
        var p = 4
        while (p + 12 <= d.size && String(d, p, 4, Charsets.ISO_8859_1) == "8BIM") {
            val key = String(d, p + 4, 4, Charsets.ISO_8859_1)
            val len = rI32(d, p + 8)
            if (len < 0 || p + 12 > d.size) break
            val bodyStart = p + 12
            // The sum is taken as Long so that a huge len cannot overflow, and the end is clamped
            // to the data.
            val bodyEnd = minOf(bodyStart + len.toLong(), d.size.toLong()).toInt()
            if (key == "samp") parseSamples(d, bodyStart, bodyEnd, out)
            p = bodyEnd
            if (p + 4 <= d.size && String(d, p, 4, Charsets.ISO_8859_1) != "8BIM")
                // Padding runs only when the next bytes are not another signature. For example,
                // len=5 skips 3 bytes.
                p = minOf(p + ((4 - (len and 3)) and 3), d.size) // 4 hizasına doldur
        }
        return out
    }

    private fun parseSamples(d: ByteArray, start: Int, end: Int, out: MutableList<Tip>) {
        var p = start
        while (p + 4 <= end && out.size < MAX_TIPS) {
            val size = rI32(d, p)
            p += 4
            // A size up to 3 bytes past the end is allowed, because the section end may cut off
            // the last sample's padding.
            if (size <= 0 || p + size.toLong() > end + 3) break
            val sampleEnd = minOf(p + size, end)
            try { decodeSample(d, p, sampleEnd)?.let { out.add(it) } } catch (_: Exception) {}
            // Moves to the next 4-byte boundary. For example, size=10 advances 12 bytes.
            p += size + ((4 - (size and 3)) and 3)
        }
    }

    private fun decodeSample(d: ByteArray, start: Int, end: Int): Tip? {
        if (start >= end) return null
        // Önce baştaki uzunluk önekli ad atlanarak, sonra doğrudan başlangıçtan;
        // her birinde önce 10 ve 264, ardından 0..320 ofsetleri denenir.
        val bases = listOf(start + 1 + r8(d, start), start)
        val offsets = (listOf(10, 264) + (0..320)).distinct()
        for (base in bases) {
            for (offset in offsets) {
                // The first offset that yields a valid header wins. Samples use a fixed spacing of
                // 0.2.
                tryImage(d, offset + base, end, 0.2f)?.let { return it }
            }
        }
        return null
    }

    // ── v1/v2: bölüm tablosu; tür 2 = fırça kaydı ──
    private fun parseV12(d: ByteArray, version: Int): List<Tip> {
        val out = ArrayList<Tip>()
        val count = rU16(d, 2)
        var p = 4
        repeat(count) {
            // This return works because repeat is inline, so it leaves parseV12 with the tips
            // found so far.
            if (p + 6 > d.size || out.size >= MAX_TIPS) return out
            val type = rU16(d, p)
            val size = rI32(d, p + 2)
            // Each record has a 6-byte header: a type (u16) and a size (i32).
            val recordEnd = minOf(p + 6 + size.toLong(), d.size.toLong()).toInt()
            if (size <= 0) return out
            if (type == 2) { // fırça kaydı
                val cur = p + 12
                try {
                    // Aralık (yüzde) kaydın 10. baytından okunur.
                    val spacing = if (cur <= recordEnd) rU16(d, p + 10) / 100f else 0.2f
                    // Görüntü başlığı için 0..400 bayt ileriye kadar denenir.
                    for (from in 0..400) {
                        val tip = tryImage(d, cur + from, recordEnd, spacing.coerceIn(0.02f, 2f))
                        if (tip != null) { out.add(tip); break }
                    }
                } catch (_: Exception) { /* bozuk kayıt, atla */ }
            }
            // The next record starts at the clamped end of this one, whether or not it held a tip.
            p = recordEnd
        }
        return out
    }

    /** q konumunda sınırlar + derinlik + sıkıştırma başlığı ve ardından maske verisi
     *  okunmaya çalışılır; geçersizse null. */
    private fun tryImage(d: ByteArray, q: Int, end: Int, spacing: Float): Tip? {
        // The header is 19 bytes: top, left, bottom and right as i32, depth as u16, and
        // compression as one byte.
        if (q < 0 || q + 19 > end || q + 19 > d.size) return null
        val top = rI32(d, q); val left = rI32(d, q + 4)
        val bottom = rI32(d, q + 8); val right = rI32(d, q + 12)
        val w = right - left; val h = bottom - top
        // These bounds reject most random offsets during the scans in decodeSample and parseV12.
        if (top < 0 || left < 0 || top > 20000 || left > 20000 || w < 1 || h < 1 || w > 5000 || h > 5000) return null
        val depth = rU16(d, q + 16); val comp = r8(d, q + 18)
        if (depth != 8 && depth != 16) return null
        if (comp != 0 && comp != 1) return null // yalnızca ham (0) ve PackBits (1)
        val bpp = depth / 8
        val rowBytes = w * bpp
        // The limit extends 4 bytes past end so that trailing padding can be read.
        val readLimit = minOf(end + 4, d.size) // sınır+dolgu dahil
        val raw = ByteArray(w * h * bpp)
        var p = q + 19
        if (comp == 0) {
            if (p + raw.size > readLimit) return null
            System.arraycopy(d, p, raw, 0, raw.size)
        } else {
            // In PackBits mode a table of h u16 row lengths comes first, and the row data follows
            // it.
            p = q + 19 + h * 2
            if (p > readLimit) return null
            for (row in 0 until h) {
                val len = rU16(d, q + 19 + row * 2)
                // A row is rejected if its packed length exceeds twice the unpacked size plus 8.
                if (len > rowBytes * 2 + 8 || p + len > readLimit) return null
                if (!unpackBits(d, p, len, raw, row * rowBytes, rowBytes)) return null
                p += len
            }
        }
        // 16 bitte yalnızca üst bayt alınır; polarite kenarlara göre düzeltilir.
        val alpha = ByteArray(w * h)
        // With depth 16 and big-endian samples, i*bpp picks the high byte of each pair.
        for (i in alpha.indices) alpha[i] = r8(raw, i * bpp).toByte()
        fixPolarity(alpha, w, h)
        return scaleDown(Tip(w, h, alpha, spacing))
    }

    /** PackBits çözümle; giriş veya çıkış taşarsa ya da satır tam dolmazsa false. */
    private fun unpackBits(d: ByteArray, start: Int, len: Int, out: ByteArray, outOff: Int, outLen: Int): Boolean {
        var p = start; val end = start + len; var o = 0
        while (p < end && o < outLen) {
            // The count byte is read as signed. Values 0..127 start a literal run of n+1 bytes.
            // Values -1..-127 repeat the next byte 1-n times, so -3 gives 4 copies. -128 is
            // skipped.
            val n = d[p++].toInt()
            if (n >= 0) {
                val count = n + 1
                if (p + count > end || o + count > outLen) return false
                System.arraycopy(d, p, out, outOff + o, count); p += count; o += count
            } else if (n != -128) {
                val count = 1 - n
                if (p >= end || o + count > outLen) return false
                val v = d[p++]
                for (i in 0 until count) out[outOff + o + i] = v; o += count
            }
        }
        // A row that stops short, for example because the input ends, counts as a failure.
        return o == outLen
    }

    /** Kenar piksellerinin ortalaması açıksa polariteyi çevir. */
    private fun fixPolarity(a: ByteArray, w: Int, h: Int) {
        var sum = 0L; var n = 0
        // Corner pixels are counted twice. Callers always pass w and h of at least 1.
        for (x in 0 until w) { sum += a[x].toInt() and 255; sum += a[(h - 1) * w + x].toInt() and 255; n += 2 }
        for (y in 0 until h) { sum += a[y * w].toInt() and 255; sum += a[y * w + w - 1].toInt() and 255; n += 2 }
        // If the border averages above 128, it is treated as a light background, and the whole
        // mask is inverted so the border becomes empty.
        if (n > 0 && sum / n > 128) for (i in a.indices) a[i] = (255 - (a[i].toInt() and 255)).toByte()
    }

    private fun scaleDown(t: Tip): Tip {
        val longest = maxOf(t.w, t.h)
        if (longest <= MAX_DIM) return t
        // For an 800x600 tip, f=0.5 gives 400x300, and each output pixel averages a 2x2 block.
        val f = MAX_DIM.toFloat() / longest
        val nw = maxOf(1, (t.w * f).toInt())
        val nh = maxOf(1, (t.h * f).toInt())
        val out = ByteArray(nw * nh)
        for (y in 0 until nh) {
            val y0 = (y / f).toInt().coerceAtMost(t.h - 1)
            // Forcing at least one source row and column means every output pixel averages at
            // least one input pixel.
            val y1 = ((y + 1) / f).toInt().coerceIn(y0 + 1, t.h)
            for (x in 0 until nw) {
                val x0 = (x / f).toInt().coerceAtMost(t.w - 1)
                val x1 = ((x + 1) / f).toInt().coerceIn(x0 + 1, t.w)
                var sum = 0; var n = 0
                for (yy in y0 until y1) for (xx in x0 until x1) { sum += t.alpha[yy * t.w + xx].toInt() and 255; n++ }
                out[y * nw + x] = (sum / maxOf(n, 1)).toByte()
            }
        }
        return Tip(nw, nh, out, t.spacing)
    }

    /**
     * This limits both the longest side of every tip and the scaling in fromBitmap.
     */
    private const val MAX_DIM = 400
    private const val MAX_TIPS = 120
}
