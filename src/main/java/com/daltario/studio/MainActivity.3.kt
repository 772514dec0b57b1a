package com.daltario.studio

import android.graphics.Bitmap
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import com.daltario.studio.canvas.AnimConfig
import com.daltario.studio.canvas.BrushStore
import com.daltario.studio.canvas.DrawingView
import com.daltario.studio.canvas.LayerInfo
import com.daltario.studio.canvas.SelOp
import com.daltario.studio.canvas.SelShape
import com.daltario.studio.canvas.Tool
import com.daltario.studio.project.DocData
import com.daltario.studio.project.ProjectMeta
import com.daltario.studio.ui.ColorTab
import com.daltario.studio.ui.HsvState
import com.daltario.studio.ui.PaletteStore
import com.daltario.studio.ui.Toast
import com.daltario.studio.ui.ToolSlot

private fun DrawingScreen_lambda_225_lambda_224_lambda_223_lambda_222(
    bitmap: android.graphics.Bitmap?,
    context: android.content.Context,
    bitmapState: MutableState<android.graphics.Bitmap?>,
    shownState: MutableState<Boolean>,
) {
    // A decoded image is stored and marked as shown. A null result leaves the previous reference
    // bitmap and its shown flag as they were.
    if (bitmap != null) {
        DrawingScreen_lambda_218(bitmapState, bitmap)
        DrawingScreen_lambda_221(shownState, true)
    } else Toast.makeText(context, "Referans görsel açılamadı", android.widget.Toast.LENGTH_SHORT).show()
}


// 5 numaralı yuva silgidir; diğer yuvalar fırçayı ve rengi seçer
fun DrawingScreen_selectSlot(slots: androidx.compose.runtime.snapshots.SnapshotStateList<ToolSlot>, brushStore: BrushStore, colorState: HsvState, viewState: MutableState<DrawingView?>, slotState: MutableIntState, brushSizeState: MutableFloatState, eraserFlagState: MutableState<Boolean>, previousSlotState: MutableIntState, i: Int) {
            // The view's tool is cleared before the slot switch. When no view is attached yet,
            // this step is skipped and the slot still changes.
            DrawingScreen_lambda_128(viewState)?.tool = Tool.NONE
            // slots[i] throws if i is outside the list, so callers must pass an existing slot
            // index.
            DrawingScreen_lambda_78(slotState, i); val sl = slots[i]
            DrawingScreen_lambda_36(brushSizeState, sl.sizeV)
            // Slot 5 only sets the eraser flag and the eraser brush. It leaves the colour and
            // previousSlotState untouched, so previousSlotState always holds the last non-eraser
            // slot that was chosen.
            if (i == 5) { DrawingScreen_lambda_33(eraserFlagState, true); brushStore.eraserSelected = sl.brush }
            else { DrawingScreen_lambda_33(eraserFlagState, false); DrawingScreen_lambda_81(previousSlotState, i); brushStore.selected = sl.brush; colorState.set(sl.color) }
}

fun DrawingScreen_lambda_242(holder: MutableState<Boolean>): Boolean { return (holder).value }

fun DrawingScreen_lambda_243(holder: MutableState<Boolean>, value: Boolean) { (holder).value = value }

fun DrawingScreen_lambda_245(holder: MutableState<Offset>): Offset { return (holder).value }

fun DrawingScreen_lambda_246(holder: MutableState<Offset>, value: Offset) { (holder).value = value }

private fun DrawingScreen_lambda_248(holder: MutableState<Rect?>): Rect? { return (holder).value }

// damla yalnız tuvale bırakılınca (panellerin üstüne değil) renk dökülür
private fun DrawingScreen_lambda_251_lambda_250(colorState: HsvState, context: android.content.Context, paletteRectState: MutableState<Rect?>, popupState: MutableState<Popup>, popupRectState: MutableState<Rect?>, panelOpenState: MutableState<Boolean>, panelRectState: MutableState<Rect?>, stripOpenState: MutableState<Boolean>, stripRectState: MutableState<Rect?>, viewState: MutableState<DrawingView?>, o: Offset) {
            // A null rect never counts as a hit, because the comparison is with true. The popup
            // rect counts only while a popup is shown, and the panel and strip rects count only
            // while those are open.
            val onPalette = DrawingScreen_lambda_56(paletteRectState)?.contains(o) == true
            val onPopup = DrawingScreen_lambda_131(popupState) != Popup.NONE && DrawingScreen_lambda_104(popupRectState)?.contains(o) == true
            val onPanel = onPopup || (DrawingScreen_lambda_242(panelOpenState) && DrawingScreen_lambda_248(panelRectState)?.contains(o) == true)
            val onStrip = DrawingScreen_lambda_47(stripOpenState) && DrawingScreen_lambda_83(stripRectState)?.contains(o) == true
            // A successful drop also closes any popup. Any other release point only shows a short
            // toast and changes no colour.
            if (onPalette && !onPanel && !onStrip) { DrawingScreen_lambda_128(viewState)?.colorDrop(o.x, o.y, colorState.argb); DrawingScreen_lambda_132(popupState, Popup.NONE) }
            else Toast.makeText(context, "Damlayı tuvale bırak (paneller üstüne değil)", android.widget.Toast.LENGTH_SHORT).show()
}

fun DrawingScreen_lambda_253(holder: MutableState<Boolean>): Boolean { return (holder).value }

fun DrawingScreen_lambda_254(holder: MutableState<Boolean>, value: Boolean) { (holder).value = value }

fun DrawingScreen_togglePopup(popupState: MutableState<Popup>, panelOpenState: MutableState<Boolean>, stripOpenState: MutableState<Boolean>, p: Popup) {
        // Choosing the popup that is already open closes it, and choosing another one replaces it.
        DrawingScreen_lambda_132(popupState, if (DrawingScreen_lambda_131(popupState) == p) Popup.NONE else p)
        // The panel is closed in both cases, whether the popup ends up open or closed.
        DrawingScreen_lambda_135(panelOpenState, false)
        // bir popup açıldığında şerit kapanır
        if (DrawingScreen_lambda_131(popupState) != Popup.NONE) DrawingScreen_lambda_72(stripOpenState, false)
}

fun DrawingScreen_lambda_257(holder: MutableState<Boolean>): Boolean { return (holder).value }

fun DrawingScreen_lambda_258(holder: MutableState<Boolean>, value: Boolean) { (holder).value = value }

private fun DrawingScreen_lambda_370_lambda_273_lambda_272(data: DocData, canUndoState: MutableState<Boolean>, canRedoState: MutableState<Boolean>, changeCount: MutableIntState, layersState: MutableState<List<LayerInfo>>, activeLayerState: MutableIntState, paperColorState: MutableIntState, paperVisibleState: MutableState<Boolean>, transformModeState: MutableState<Boolean>, toolState: MutableState<Tool>, selShapeState: MutableState<SelShape>, selOpState: MutableState<SelOp>, hasSelectionState: MutableState<Boolean>, polyCountState: MutableIntState, viewAngleState: MutableFloatState, tfMagnetState: MutableState<Boolean>, pixelCellState: MutableIntState, pixelGridState: MutableState<Boolean>, rasterState: MutableState<Boolean>, animConfigState: MutableState<AnimConfig>, animPlayingState: MutableState<Boolean>, frameIdState: MutableIntState, redrawState: MutableState<Boolean>, playingFrameState: MutableIntState, popupState: MutableState<Popup>, panelOpenState: MutableState<Boolean>, interactCountState: MutableIntState, colorState: HsvState, layerPeekState: MutableState<Boolean>, slotState: MutableIntState, previousSlotState: MutableIntState, slotList: androidx.compose.runtime.snapshots.SnapshotStateList<ToolSlot>, brushStore: BrushStore, viewState: MutableState<DrawingView?>, brushSizeState: MutableFloatState, eraserFlagState: MutableState<Boolean>, paletteStore: PaletteStore, currentColorState: MutableIntState, previousColorState: MutableIntState, context: android.content.Context): DrawingView {
            // The factory installs every callback before applyDoc, so changes raised while the
            // document loads are already mirrored.
            val view = DrawingView(context).apply {
                // görünümün durumu her değişimde Compose state'lerine yansıtılır
                onChanged = {
                    canUndo.also { DrawingScreen_lambda_108(canUndoState, it) }
                    canRedo.also { DrawingScreen_lambda_111(canRedoState, it) }
                    DrawingScreen_lambda_114(changeCount, DrawingScreen_lambda_113(changeCount) + 1)
                    DrawingScreen_lambda_117(layersState, layerInfos())
                    activeLayerId.also { DrawingScreen_lambda_120(activeLayerState, it) }
                    paperColor.also { DrawingScreen_lambda_123(paperColorState, it) }
                    paperVisible.also { DrawingScreen_lambda_126(paperVisibleState, it) }
                    transformMode.also { DrawingScreen_lambda_145(transformModeState, it) }
                    tool.also { DrawingScreen_lambda_148(toolState, it) }
                    selShape.also { DrawingScreen_lambda_151(selShapeState, it) }
                    selOp.also { DrawingScreen_lambda_154(selOpState, it) }
                    hasSelection.also { DrawingScreen_lambda_157(hasSelectionState, it) }
                    polyCount.also { DrawingScreen_lambda_160(polyCountState, it) }
                    DrawingScreen_lambda_163(viewAngleState, viewAngle())
                    tfMagnet.also { DrawingScreen_lambda_169(tfMagnetState, it) }
                    pixelCell.also { DrawingScreen_lambda_181(pixelCellState, it) }
                    pixelGrid.also { DrawingScreen_lambda_184(pixelGridState, it) }
                    raster.also { DrawingScreen_lambda_172(rasterState, it) }
                    animConfig.also { DrawingScreen_lambda_187(animConfigState, it) }
                    animPlaying.also { DrawingScreen_lambda_190(animPlayingState, it) }
                    currentFrameId().also { DrawingScreen_lambda_193(frameIdState, it) }
                    DrawingScreen_lambda_139(redrawState, true)
                }
                // oynatılan kare indeksi kare kimliğine çevrilir; aralık dışıysa -1
                onPlayFrame = { idx ->
                    val ids = frameIds()
                    DrawingScreen_lambda_196(playingFrameState, if (idx >= 0 && idx < ids.size) ids[idx] else -1)
                }
                // Any interaction on the canvas closes both the popup and the panel, and bumps the
                // interaction counter.
                onInteract = {
                    DrawingScreen_lambda_132(popupState, Popup.NONE)
                    DrawingScreen_lambda_135(panelOpenState, false)
                    DrawingScreen_lambda_54(interactCountState, DrawingScreen_lambda_53(interactCountState) + 1)
                }
                onColorPicked = { c -> colorState.set(c.toInt()) }
                // Peeking only raises the flag; nothing in this callback clears it.
                onLayerPeeked = {
                    DrawingScreen_lambda_243(layerPeekState, true)
                }
                // A double tap toggles between the eraser and the last drawing slot. From slot 2,
                // a tap goes to 5 while previous stays 2, and a second tap returns to 2.
                onPenDoubleTap = {
                    if (DrawingScreen_lambda_77(slotState) == 5)
                        DrawingScreen_selectSlot(slotList, brushStore, colorState, viewState, slotState, brushSizeState, eraserFlagState, previousSlotState, DrawingScreen_lambda_80(previousSlotState))
                    else DrawingScreen_selectSlot(slotList, brushStore, colorState, viewState, slotState, brushSizeState, eraserFlagState, previousSlotState, 5)
                }
                // kalem tuşu olayları tuvale iletilir
                AppHooks.onPenKey = { k -> penButtonEvent(k) }
                // Each colour the view reports as used goes through the current/previous colour
                // update and into palette history.
                onColorUsed = { c -> DrawingScreen_lambda_370_lambda_273_lambda_272_lambda_271_lambda_270(paletteStore, currentColorState, previousColorState, c) }
            }
            // belge yüklendikten sonra state'ler görünümden doldurulur
            view.applyDoc(data)
            // This first sync copies only part of what onChanged mirrors. Tool, selection,
            // transform and playback state stay at their defaults until the view fires onChanged,
            // and changeCount is not bumped here.
            DrawingScreen_lambda_108(canUndoState, view.canUndo)
            DrawingScreen_lambda_111(canRedoState, view.canRedo)
            DrawingScreen_lambda_117(layersState, view.layerInfos())
            DrawingScreen_lambda_120(activeLayerState, view.activeLayerId)
            DrawingScreen_lambda_123(paperColorState, view.paperColor)
            DrawingScreen_lambda_126(paperVisibleState, view.paperVisible)
            DrawingScreen_lambda_187(animConfigState, view.animConfig)
            DrawingScreen_lambda_193(frameIdState, view.currentFrameId())
            DrawingScreen_lambda_181(pixelCellState, view.pixelCell)
            DrawingScreen_lambda_184(pixelGridState, view.pixelGrid)
            DrawingScreen_lambda_172(rasterState, view.raster)
            // Redraw starts false after loading, and only onChanged sets it back to true.
            DrawingScreen_lambda_139(redrawState, false)
            // The view is published to viewState only after applyDoc and the initial sync. Until
            // then, code that reads viewState sees null and the safe calls on it do nothing.
            DrawingScreen_lambda_129(viewState, view)
            return view
}

private fun DrawingScreen_lambda_370_lambda_273_lambda_272_lambda_271_lambda_270(paletteStore: PaletteStore, currentColorState: MutableIntState, previousColorState: MutableIntState, c: Int) {
                        // Current and previous colour move only when the colour differs. Using the
                        // current colour again keeps the previous one from being overwritten by
                        // the same value, but pushHistory is still called every time.
                        if (c != DrawingScreen_lambda_95(currentColorState)) { DrawingScreen_lambda_93(previousColorState, DrawingScreen_lambda_95(currentColorState)); DrawingScreen_lambda_96(currentColorState, c) }
                        paletteStore.pushHistory(c)
}

// güncel fırça ayarları tuvale uygulanır
private fun DrawingScreen_lambda_370_lambda_275_lambda_274(brushStore: BrushStore, brushSize: Float, brushColor: Int, stylusOnlyState: MutableState<Boolean>, eraserState: MutableState<Boolean>, opacityState: MutableFloatState, tiltFlowState: MutableState<Boolean>, stabilizerState: MutableFloatState, streamlineState: MutableFloatState, autoCorrectState: MutableFloatState, view: DrawingView) {
                // This runs against an existing view. Both the brush and the eraser brush are
                // always set, and the eraser flag decides which one the view uses.
                view.stylusOnly = DrawingScreen_lambda_26(stylusOnlyState)
                view.eraser = DrawingScreen_lambda_32(eraserState)
                // The brushes are read from brushStore here, not from the slot, so selectSlot must
                // update brushStore before this runs.
                view.brush = brushStore.selected; view.eraserBrush = brushStore.eraserSelected
                view.brushSize = brushSize; view.brushColor = brushColor; view.brushOpacity = DrawingScreen_lambda_86(opacityState)
                view.tiltFlow = DrawingScreen_lambda_29(tiltFlowState)
                view.stabilizer = DrawingScreen_lambda_38(stabilizerState)
                view.streamline = DrawingScreen_lambda_41(streamlineState)
                view.autoCorrect = DrawingScreen_lambda_44(autoCorrectState)
}

/**
 * The wheel is hidden first, and a long toast then tells how to reopen it from the menu.
 */
private fun DrawingScreen_lambda_370_lambda_357_lambda_295_lambda_294(context: android.content.Context, wheelOpenState: MutableState<Boolean>) {
                            DrawingScreen_lambda_48(wheelOpenState, false)
                            Toast.makeText(context, "Çarkı geri getirmek için: Menü > Araç çarkı", android.widget.Toast.LENGTH_LONG).show()
}

fun AppRoot_lambda_3(holder: MutableState<Pair<PaletteStore, BrushStore>>, value: Pair<PaletteStore, BrushStore>) { (holder).value = value }

fun AppRoot_lambda_6(holder: MutableState<Screen>, value: Screen) { (holder).value = value }

fun AppRoot_lambda_9(holder: MutableState<List<ProjectMeta>>, value: List<ProjectMeta>) { (holder).value = value }

fun AppRoot_lambda_12(holder: MutableFloatState, value: Float) { (holder).floatValue = value }

fun AppRoot_lambda_15(holder: MutableState<String>, value: String) { (holder).value = value }

fun AppRoot_lambda_21(holder: State<Float>): Float { return (holder).value }

fun DrawingScreen_lambda_36(holder: MutableFloatState, value: Float) { (holder).floatValue = value }

fun DrawingScreen_lambda_39(holder: MutableFloatState, value: Float) { (holder).floatValue = value }

fun DrawingScreen_lambda_42(holder: MutableFloatState, value: Float) { (holder).floatValue = value }

fun DrawingScreen_lambda_45(holder: MutableFloatState, value: Float) { (holder).floatValue = value }

private fun DrawingScreen_lambda_51(holder: MutableFloatState, value: Float) { (holder).floatValue = value }

private fun DrawingScreen_lambda_54(holder: MutableIntState, value: Int) { (holder).intValue = value }

private fun DrawingScreen_lambda_57(holder: MutableState<Rect?>, value: Rect?) { (holder).value = value }

fun DrawingScreen_lambda_63(holder: MutableIntState, value: Int) { (holder).intValue = value }

fun DrawingScreen_lambda_78(holder: MutableIntState, value: Int) { (holder).intValue = value }

private fun DrawingScreen_lambda_81(holder: MutableIntState, value: Int) { (holder).intValue = value }

private fun DrawingScreen_lambda_84(holder: MutableState<Rect?>, value: Rect?) { (holder).value = value }

fun DrawingScreen_lambda_87(holder: MutableFloatState, value: Float) { (holder).floatValue = value }

fun DrawingScreen_lambda_93(holder: MutableIntState, value: Int) { (holder).intValue = value }

private fun DrawingScreen_lambda_96(holder: MutableIntState, value: Int) { (holder).intValue = value }

fun DrawingScreen_lambda_99(holder: MutableState<ColorTab>, value: ColorTab) { (holder).value = value }

fun DrawingScreen_lambda_102(holder: MutableState<Offset>, value: Offset) { (holder).value = value }

private fun DrawingScreen_lambda_105(holder: MutableState<Rect?>, value: Rect?) { (holder).value = value }

private fun DrawingScreen_lambda_114(holder: MutableIntState, value: Int) { (holder).intValue = value }

private fun DrawingScreen_lambda_117(holder: MutableState<List<LayerInfo>>, value: List<LayerInfo>) { (holder).value = value }

private fun DrawingScreen_lambda_120(holder: MutableIntState, value: Int) { (holder).intValue = value }

private fun DrawingScreen_lambda_123(holder: MutableIntState, value: Int) { (holder).intValue = value }

private fun DrawingScreen_lambda_129(holder: MutableState<DrawingView?>, value: DrawingView?) { (holder).value = value }

fun DrawingScreen_lambda_132(holder: MutableState<Popup>, value: Popup) { (holder).value = value }

private fun DrawingScreen_lambda_148(holder: MutableState<Tool>, value: Tool) { (holder).value = value }

private fun DrawingScreen_lambda_151(holder: MutableState<SelShape>, value: SelShape) { (holder).value = value }

private fun DrawingScreen_lambda_154(holder: MutableState<SelOp>, value: SelOp) { (holder).value = value }

private fun DrawingScreen_lambda_160(holder: MutableIntState, value: Int) { (holder).intValue = value }

private fun DrawingScreen_lambda_163(holder: MutableFloatState, value: Float) { (holder).floatValue = value }

fun DrawingScreen_lambda_166(holder: MutableFloatState, value: Float) { (holder).floatValue = value }

private fun DrawingScreen_lambda_181(holder: MutableIntState, value: Int) { (holder).intValue = value }

private fun DrawingScreen_lambda_187(holder: MutableState<AnimConfig>, value: AnimConfig) { (holder).value = value }

private fun DrawingScreen_lambda_193(holder: MutableIntState, value: Int) { (holder).intValue = value }

private fun DrawingScreen_lambda_196(holder: MutableIntState, value: Int) { (holder).intValue = value }

private fun DrawingScreen_lambda_199(holder: MutableState<ProjectMeta?>, value: ProjectMeta?) { (holder).value = value }

fun DrawingScreen_lambda_218(holder: MutableState<Bitmap?>, value: Bitmap?) { (holder).value = value }

private fun DrawingScreen_lambda_249(holder: MutableState<Rect?>, value: Rect?) { (holder).value = value }
