package com.daltario.studio

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntSize
import com.daltario.studio.canvas.AnimConfig
import com.daltario.studio.canvas.Brush
import com.daltario.studio.canvas.BrushStore
import com.daltario.studio.canvas.DrawingView
import com.daltario.studio.canvas.LayerInfo
import com.daltario.studio.canvas.SelOp
import com.daltario.studio.canvas.SelShape
import com.daltario.studio.canvas.Tool
import com.daltario.studio.project.AnimExport
import com.daltario.studio.project.Flatten
import com.daltario.studio.project.MediaUtil
import com.daltario.studio.project.ProjectMeta
import com.daltario.studio.project.ProjectStore
import com.daltario.studio.ui.ColorTab
import com.daltario.studio.ui.Toast

// Çizim ekranı durumlarının okuyucu / yazıcıları
internal fun readFlag26(state: MutableState<Boolean>): Boolean = state.value

/**
 * Reading value during composition subscribes the caller to changes, and writing it recomposes
 * those readers.
 */
internal fun writeFlag27(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

internal fun readFlag29(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag30(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

internal fun readFlag32(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag33(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/**
 * MutableFloatState and MutableIntState hold primitives, so these reads avoid boxing.
 */
internal fun readFloat35(state: MutableFloatState): Float = state.floatValue
internal fun readFloat38(state: MutableFloatState): Float = state.floatValue
internal fun readFloat41(state: MutableFloatState): Float = state.floatValue
internal fun readFloat44(state: MutableFloatState): Float = state.floatValue
internal fun readFlag47(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag48(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readFloat50(state: MutableFloatState): Float = state.floatValue
private fun readInt53(state: MutableIntState): Int = state.intValue
private fun readRect56(state: MutableState<Rect>): Rect = state.value

internal fun readSize59(state: MutableState<IntSize>): IntSize = state.value

private fun writeSize60(state: MutableState<IntSize>, l: IntSize) {
    state.value = l
}

internal fun readInt62(state: MutableIntState): Int = state.intValue
internal fun readFlag65(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag66(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

internal fun readFlag68(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag69(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

internal fun readFlag71(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag72(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readFlag74(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag75(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

internal fun readInt77(state: MutableIntState): Int = state.intValue
internal fun readInt80(state: MutableIntState): Int = state.intValue
private fun readRect83(state: MutableState<Rect>): Rect = state.value
internal fun readFloat86(state: MutableFloatState): Float = state.floatValue

// Hazır fırçalar arasından kimliğe göre bulur; yoksa NoSuchElementException fırlatır.
private fun findBuiltinBrush(store: BrushStore, id: String): Brush =
    store.builtins.first { it.id == id }

internal fun readInt92(state: MutableIntState): Int = state.intValue
private fun readInt95(state: MutableIntState): Int = state.intValue
internal fun readTab98(state: MutableState<ColorTab>): ColorTab = state.value

private fun readOffset101(state: MutableState<Offset>): Offset = state.value
private fun readRect104(state: MutableState<Rect>): Rect = state.value
internal fun readFlag107(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag108(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

internal fun readFlag110(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag111(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readInt113(state: MutableIntState): Int = state.intValue
internal fun readLayers116(state: MutableState<List<LayerInfo>>): List<LayerInfo> = state.value
internal fun readInt119(state: MutableIntState): Int = state.intValue
private fun readInt122(state: MutableIntState): Int = state.intValue
private fun readFlag125(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag126(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

internal fun readDrawingView128(state: MutableState<DrawingView?>): DrawingView? = state.value
internal fun readPopup131(state: MutableState<Popup?>): Popup? = state.value
internal fun readFlag134(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag135(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

internal fun readFlag138(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag139(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

internal fun readFlag141(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag142(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readFlag144(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag145(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

internal fun readTool147(state: MutableState<Tool>): Tool = state.value
internal fun readSelShape150(state: MutableState<SelShape>): SelShape = state.value
internal fun readSelOp153(state: MutableState<SelOp>): SelOp = state.value
internal fun readFlag156(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag157(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

internal fun readInt159(state: MutableIntState): Int = state.intValue
private fun readFloat162(state: MutableFloatState): Float = state.floatValue
internal fun readFloat165(state: MutableFloatState): Float = state.floatValue
internal fun readFlag168(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag169(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

internal fun readFlag171(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag172(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readFlag174(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag175(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readFlag177(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag178(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

internal fun readInt180(state: MutableIntState): Int = state.intValue
internal fun readFlag183(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag184(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

internal fun readAnimConfig186(state: MutableState<AnimConfig>): AnimConfig = state.value
private fun readFlag189(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag190(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readInt192(state: MutableIntState): Int = state.intValue
private fun readInt195(state: MutableIntState): Int = state.intValue
private fun readProjectMeta198(state: MutableState<ProjectMeta>): ProjectMeta = state.value

// ---------- yardımcılar ----------
internal fun saveProject(dv: MutableState<DrawingView?>, saved: MutableState<Boolean>, metaState: MutableState<ProjectMeta>, store: ProjectStore) {
    // With no view there is nothing to capture, so the call does nothing and saved is left
    // unchanged.
    val view = dv.value ?: return
    val data = view.captureDoc() // anlık görüntüyü ANA iş parçacığında al
    // Cleared before the worker starts, so the flag reads as unsaved for the whole time the write
    // is in flight.
    saved.value = false
    val meta = metaState.value // arka plan okuması için meta'nın anlık değeri
    Thread {
        runCatching {
            // Locking on the store serializes this save with the one in exitToGallery, so two
            // writes to the store never interleave.
            synchronized(store) {
                // The meta returned by the store replaces the state. If save throws, runCatching
                // swallows it and metaState keeps its previous value.
                metaState.value = store.save(meta, data)
            }
        }
    }.start()
}

/** Galeriye dön: önce diske kaydet (son çizgiler kaybolmasın) — tuval takılmasın diye kayıt arka planda,
 *  geri dönüş ana iş parçacığında. */
internal fun exitToGallery(requestHome: () -> Unit, exiting: MutableState<Boolean>, dv: MutableState<DrawingView?>, metaState: MutableState<ProjectMeta>, store: ProjectStore, mainHandler: Handler) {
    // Guards against a second tap starting another save. Nothing here resets exiting, so later
    // calls return at once.
    if (exiting.value) return
    val view = dv.value ?: run { requestHome(); return } // tuval henüz yoksa bekleme yok
    exiting.value = true
    val data = view.captureDoc() // anlık görüntü ANA iş parçacığında
    val meta = metaState.value
    Thread {
        // The meta returned by save is discarded here, unlike in saveProject.
        runCatching { synchronized(store) { store.save(meta, data) } }
        // Posted after the save whether it succeeded or threw, so leaving the canvas is never
        // blocked by a failed write.
        mainHandler.post { requestHome() }
    }.start()
}

/** Tuvali PNG olarak dışa aktar. */
internal fun exportPng(context: Context, dvState: MutableState<DrawingView?>, metaState: MutableState<ProjectMeta>, mainHandler: Handler) {
    // The document is captured here, before the worker starts, so edits made during the export
    // don't reach the file.
    val data = dvState.value?.captureDoc() ?: return
    // Seconds since the epoch keep names distinct per second, e.g. name "Sketch" at 1700000000123
    // ms gives "Sketch_1700000000".
    val name = metaState.value.name + "_" + System.currentTimeMillis() / 1000
    Toast.makeText(context, "Dışa aktarılıyor…", 0).show()
    Thread {
        val bmp = Flatten.render(data, 4096)
        val ok = MediaUtil.savePng(context, bmp, name)
        // Frees the bitmap's pixels as soon as it is written; bmp must not be touched after this
        // line.
        bmp.recycle()
        mainHandler.post {
            Toast.makeText(context, if (ok) "Galeriye kaydedildi (Pictures/DaltaRio)" else "Kaydedilemedi", 1).show()
        }
    }.start()
}

/** Animasyonu hareketli GIF olarak dışa aktar. */
internal fun exportGif(context: Context, dvState: MutableState<DrawingView?>, metaState: MutableState<ProjectMeta>, mainHandler: Handler) {
    val data = dvState.value?.captureDoc() ?: return
    // An animation with no frames returns silently, without a toast.
    if (AnimExport.frameCount(data) == 0) return
    val name = metaState.value.name + "_anim_" + System.currentTimeMillis() / 1000
    Toast.makeText(context, "GIF hazırlanıyor…", 0).show()
    Thread {
        // Any exception from the export counts as a failed save instead of ending the thread.
        val ok = runCatching { AnimExport.exportGif(context, data, name) }.getOrDefault(false)
        mainHandler.post {
            Toast.makeText(context, if (ok) "GIF galeriye kaydedildi (Pictures/DaltaRio)" else "GIF kaydedilemedi", 1).show()
        }
    }.start()
}

/** Animasyonu kare kare PNG olarak dışa aktar. */
internal fun exportPngSeq(context: Context, dvState: MutableState<DrawingView?>, metaState: MutableState<ProjectMeta>, mainHandler: Handler) {
    val data = dvState.value?.captureDoc() ?: return
    if (AnimExport.frameCount(data) == 0) return
    val name = metaState.value.name + "_kare_" + System.currentTimeMillis() / 1000
    Toast.makeText(context, "Kareler dışa aktarılıyor…", 0).show()
    Thread {
        // A count of zero and an exception both lead to the failure message.
        val n = runCatching { AnimExport.exportPngSequence(context, data, name) }.getOrDefault(0)
        mainHandler.post {
            Toast.makeText(context, if (n > 0) "$n kare kaydedildi (Pictures/DaltaRio)" else "Kaydedilemedi", 1).show()
        }
    }.start()
}

/** Seçilen resmi sınırlı çözünürlükte arka planda aç, ana iş parçacığında katman olarak ekle. */
private fun decodeAndAddImage(
    context: Context, uri: Uri, mainHandler: Handler, dvState: MutableState<DrawingView?>
) {
    // Decoding runs on the calling thread. Only the layer add or the error toast goes through
    // mainHandler.
    val bmp = MediaUtil.decodeImage(context, uri, 4096)
    mainHandler.post {
        // dvState is read when the posted block runs, not when decoding started. If the canvas is
        // gone by then, the bitmap is dropped without a message.
        if (bmp != null) dvState.value?.addImageLayer(bmp)
        else Toast.makeText(context, "Görsel açılamadı", 0).show()
    }
}

internal fun readBitmap217(state: MutableState<Bitmap?>): Bitmap? = state.value
internal fun readFlag220(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag221(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun decodeAndApply(
    context: Context, uri: Uri, mainHandler: Handler,
    dvState: MutableState<DrawingView?>, titled: MutableState<Boolean>,
) {
    // Passes 2048 where decodeAndAddImage passes 4096. A null result goes on to applyLoadedBitmap
    // unchanged, so that function has to handle a failed decode.
    val bmp = MediaUtil.decodeImage(context, uri, 2048)
    mainHandler.post { applyLoadedBitmap(bmp, context, dvState, titled) }
}
