package com.daltario.studio.project

import java.io.ByteArrayOutputStream
import java.io.OutputStream

/** Minimal GIF89a writer with an optional NETSCAPE looping extension.
 *
 *  Per frame: a Graphics Control Extension (delay + transparent index 255
 *  when the frame has transparency), a local 256-entry colour table built
 *  from the most populated colour bins, then the LZW-compressed palette
 *  indices with variable code width and a clear code when the table fills. */
class GifWriter(
    private val out: OutputStream,
    private val w: Int,
    private val h: Int,
    private val loopForever: Boolean,
) {
    private var started = false

    private fun le16(v: Int) { out.write(v and 0xFF); out.write((v shr 8) and 0xFF) }

    private fun header() {
        out.write("GIF89a".toByteArray(Charsets.US_ASCII))
        le16(w); le16(h)
        out.write(0x70) // no global table
        out.write(0)    // bg index
        out.write(0)    // aspect
        if (loopForever) {
            out.write(0x21); out.write(0xFF); out.write(11)
            out.write("NETSCAPE2.0".toByteArray(Charsets.US_ASCII))
            // Sub-block of length 3: id 1, loop count 0 for endless looping, then a terminator.
            out.write(3); out.write(1); le16(0); out.write(0) // loop forever
        }
        started = true
    }

    /** argb: at least w*h ints. Pixels with alpha < 128 become transparent. */
    fun addFrame(argb: IntArray, delayCs: Int) {
        // The header is written once, lazily, on the first frame or on finish.
        if (!started) header()
        val n = w * h
        require(argb.size >= n)

        // ---- palette from 15-bit colour bins.
        val counts = IntArray(32768)
        var anyTransparent = false
        for (i in 0 until n) {
            val p = argb[i]
            if ((p ushr 24) < 128) { anyTransparent = true; continue }
            counts[bin(p)]++
        }
        // Index 255 is reserved for transparent pixels, leaving 255 colours.
        val maxColors = if (anyTransparent) 255 else 256
        // Take the most-populated bins as the palette.
        val idx = ArrayList<Int>()
        for (b in counts.indices) if (counts[b] > 0) idx.add(b)
        idx.sortByDescending { counts[it] }
        val chosen = idx.take(maxColors)
        val pr = LongArray(chosen.size); val pg = LongArray(chosen.size); val pb = LongArray(chosen.size)
        val binToSlot = IntArray(32768) { -1 }
        chosen.forEachIndexed { s, b -> binToSlot[b] = s }
        for (i in 0 until n) {
            val p = argb[i]
            if ((p ushr 24) < 128) continue
            val s = binToSlot[bin(p)]
            if (s >= 0) { pr[s] += (p shr 16) and 0xFF; pg[s] += (p shr 8) and 0xFF; pb[s] += p and 0xFF }
        }
        // Unused slots stay black because the local table is always written with 256 entries.
        val palR = IntArray(256); val palG = IntArray(256); val palB = IntArray(256)
        chosen.forEachIndexed { s, b ->
            val c = counts[b].coerceAtLeast(1).toLong()
            // Each palette entry is the mean colour of the pixels in its bin.
            palR[s] = (pr[s] / c).toInt(); palG[s] = (pg[s] / c).toInt(); palB[s] = (pb[s] / c).toInt()
        }
        val transIndex = if (anyTransparent) 255 else -1

        // ---- index frame.
        val lut = IntArray(32768) { -1 }
        for (s in chosen.indices) lut[chosen[s]] = s
        val indices = ByteArray(n)
        for (i in 0 until n) {
            val p = argb[i]
            if ((p ushr 24) < 128) { indices[i] = transIndex.toByte(); continue }
            val b = bin(p)
            var s = lut[b]
            if (s < 0) { // bin not in palette ⇒ nearest palette colour
                var best = Int.MAX_VALUE; var bs = 0
                val r = (p shr 16) and 0xFF; val g = (p shr 8) and 0xFF; val bb = p and 0xFF
                for (k in chosen.indices) {
                    val dr = r - palR[k]; val dg = g - palG[k]; val db = bb - palB[k]
                    val d = dr * dr + dg * dg + db * db
                    if (d < best) { best = d; bs = k }
                }
                // The nearest match is cached in lut, so each unmatched bin is searched once per
                // frame.
                s = bs; lut[b] = s
            }
            indices[i] = s.toByte()
        }

        // ---- GCE + image descriptor + table + LZW data.
        out.write(0x21); out.write(0xF9); out.write(4)
        // Packed byte: disposal 2 with the transparency flag set (0x09), else disposal 1 with no
        // flag (0x04).
        out.write(if (anyTransparent) (2 shl 2) or 1 else (1 shl 2)) // disposal: restore-to-bg if transparent, else keep
        // Delays under 2 hundredths are raised to 2.
        le16(delayCs.coerceAtLeast(2))
        out.write(if (anyTransparent) transIndex else 0)
        out.write(0)

        // 0x87 sets the local table flag and size field 7, meaning 2^(7+1) = 256 entries.
        out.write(0x2C); le16(0); le16(0); le16(w); le16(h); out.write(0x87) // local table, 256
        for (k in 0 until 256) { out.write(palR[k]); out.write(palG[k]); out.write(palB[k]) }

        out.write(8) // LZW min code size
        writeBlocks(lzw(indices, 8))
    }

    fun finish() {
        if (!started) header()
        out.write(0x3B)
        out.flush()
    }

    private fun writeBlocks(data: ByteArray) {
        var i = 0
        while (i < data.size) {
            // Data goes out in sub-blocks of at most 255 bytes, each prefixed with its length and
            // ended by a zero block.
            val len = minOf(255, data.size - i)
            out.write(len); out.write(data, i, len); i += len
        }
        out.write(0)
    }

    /**
     * Keeps the top 5 bits of each channel: blue in bits 0-4, green in 5-9, red in 10-14.
     * 0xFFFF8000 gives 31 shl 10 or 16 shl 5 = 32256.
     */
    private fun bin(p: Int): Int =
        (((p shr 3) and 31)) or (((p shr 11) and 31) shl 5) or (((p shr 19) and 31) shl 10)

    private fun lzw(pix: ByteArray, minCodeSize: Int): ByteArray {
        val baos = ByteArrayOutputStream(pix.size / 2 + 64)
        val clear = 1 shl minCodeSize
        val eoi = clear + 1
        var codeSize = minCodeSize + 1
        var codeMask = (1 shl codeSize) - 1
        var freeCode = clear + 2
        val startFreeCode = freeCode
        // Set when the table was just reset; the next output drops back
        // to the initial code size.
        var justCleared = false

        // Code writer, LSB-first packing.
        var acc = 0; var nBits = 0
        fun emit(code: Int) {
            acc = acc or (code shl nBits); nBits += codeSize
            while (nBits >= 8) { baos.write(acc and 0xFF); acc = acc ushr 8; nBits -= 8 }
        }
        fun output(code: Int) {
            emit(code)
            if (freeCode <= codeMask || justCleared) {
                if (justCleared) {
                    codeSize = minCodeSize + 1; codeMask = (1 shl codeSize) - 1
                    justCleared = false
                }
            } else {
                codeSize++
                codeMask = if (codeSize == 12) 4096 else (1 shl codeSize) - 1
            }
        }

        // Encoder dictionary: open-addressing hash on (prefix<<8|byte) → code.
        val hsize = 16384
        // 16384 slots for at most 4096 entries keeps the table partly empty, so linear probing
        // always reaches a free or matching slot.
        val hkey = IntArray(hsize) { -1 }
        val hcode = IntArray(hsize)

        emit(clear)
        if (pix.isEmpty()) { emit(eoi) } else {
            var prefix = pix[0].toInt() and 0xFF
            for (i in 1 until pix.size) {
                val b = pix[i].toInt() and 0xFF
                val key = (prefix shl 8) or b
                var h = ((b shl 6) xor prefix) and (hsize - 1)
                var found = -1
                while (true) {
                    if (hkey[h] == -1) break
                    if (hkey[h] == key) { found = hcode[h]; break }
                    h = (h + 1) and (hsize - 1)
                }
                if (found >= 0) { prefix = found }
                else {
                    output(prefix)
                    // Codes stop at 4095; once full, a clear code is written at the current width
                    // and the dictionary restarts at 9 bits.
                    if (freeCode < 4096) { hkey[h] = key; hcode[h] = freeCode; freeCode++ }
                    else { // dictionary full → clear
                        hkey.fill(-1); freeCode = startFreeCode
                        justCleared = true; output(clear)
                    }
                    prefix = b
                }
            }
            output(prefix)
            emit(eoi)
        }
        // Flushes the final partial byte.
        if (nBits > 0) baos.write(acc and 0xFF)
        return baos.toByteArray()
    }
}
