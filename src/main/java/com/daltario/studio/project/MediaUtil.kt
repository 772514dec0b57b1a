package com.daltario.studio.project

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import java.io.OutputStream

/** Galeri ile alışveriş: seçilen görseli çözer, PNG/GIF'i Pictures/DaltaRio altına kaydeder. */
object MediaUtil {

    /** Uzun kenarı en çok [maxSide] olan, değiştirilebilir ARGB_8888 bitmap; okunamazsa null. */
    fun decodeImage(ctx: Context, uri: Uri, maxSide: Int): Bitmap? = runCatching {
        val cr = ctx.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outMimeType == null || bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample; inPreferredConfig = Bitmap.Config.ARGB_8888 }
        val raw = cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) } ?: return null
        val sc = minOf(1f, maxSide.toFloat() / maxOf(raw.width, raw.height))
        val w = (raw.width * sc).toInt().coerceAtLeast(1); val h = (raw.height * sc).toInt().coerceAtLeast(1)
        val out = if (w == raw.width && h == raw.height) raw.copy(Bitmap.Config.ARGB_8888, true)
            else Bitmap.createScaledBitmap(raw, w, h, true).copy(Bitmap.Config.ARGB_8888, true)
        if (out !== raw) raw.recycle()
        out
    }.getOrNull()

    /** [bmp]'yi name.png olarak kaydeder; bitmap çağırana kalır. */
    fun savePng(ctx: Context, bmp: Bitmap, name: String): Boolean =
        save(ctx, "$name.png", "image/png") { check(bmp.compress(Bitmap.CompressFormat.PNG, 100, it)) }

    /** name.gif kaydı açar, [write] akışa yazar; akışı burası kapatır. */
    fun saveGif(ctx: Context, name: String, write: (OutputStream) -> Unit): Boolean =
        save(ctx, "$name.gif", "image/gif", write)

    private fun save(ctx: Context, file: String, mime: String, write: (OutputStream) -> Unit): Boolean {
        val cr = ctx.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, file)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/DaltaRio")
        }
        val uri = runCatching { cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) }.getOrNull() ?: return false
        return runCatching {
            cr.openOutputStream(uri)!!.use(write)
            true
        }.getOrElse {
            // Yarım kalan kayıt galeride kalmasın.
            runCatching { cr.delete(uri, null, null) }
            false
        }
    }
}
