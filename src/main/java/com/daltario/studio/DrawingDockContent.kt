/*
 * Draws the drawing screen's dock as a sequence of 44dp buttons, each reading and writing state
 * holders the caller passes in. Save and export hand those holders to saveProject and exportPng,
 * and the popup buttons go through togglePopup with the popup, menu and dock flags. Tool buttons
 * ask the current DrawingView to switch tools rather than writing toolState themselves. Highlights
 * are recomputed from state on every recomposition, while click lambdas are remembered and read
 * state only when tapped.
 */
package com.daltario.studio

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.daltario.studio.canvas.AnimConfig
import com.daltario.studio.canvas.DrawingView
import com.daltario.studio.canvas.Tool
import com.daltario.studio.project.ProjectMeta
import com.daltario.studio.project.ProjectStore
import com.daltario.studio.ui.StudioButton
import com.daltario.studio.ui.Toast

/**
 * Implements a composable function type, so an instance can be passed or invoked wherever a
 * composable lambda is expected.
 */
internal class DrawingDockContent(
    private val projects: ProjectStore,
    private val ctx: Context,
    private val mainHandler: Handler,
    private val imagePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val refPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val viewState: MutableState<DrawingView?>,
    private val dirtyState: MutableState<Boolean>,
    private val projectMetaState: MutableState<ProjectMeta>,
    private val popupState: MutableState<Popup>,
    private val menuOpenState: MutableState<Boolean>,
    private val showDockState: MutableState<Boolean>,
    private val refBitmapState: MutableState<Bitmap?>,
    private val refVisibleState: MutableState<Boolean>,
    private val toolState: MutableState<Tool>,
    private val animCfgState: MutableState<AnimConfig>,
    private val pixelCellState: MutableIntState,
    private val stylusOnlyState: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {

        // Keyed on projects and ctx, so the click lambda is rebuilt only when those change; the
        // state holders are read at click time.
        val save = remember(projects, ctx) {
            {
                saveProject(viewState, dirtyState, projectMetaState, projects)
                // The confirmation toast is shown only after saveProject has returned.
                Toast.makeText(ctx, "Kaydedildi", Toast.LENGTH_SHORT).show()
            }
        }
        StudioButton(selected = false, size = 44.dp, onClick = save) { Text("💾") }
        val export = remember(ctx, mainHandler) { { exportPng(ctx, viewState, projectMetaState, mainHandler) } }
        StudioButton(selected = false, size = 44.dp, onClick = export) { Text("⬇") }

        // Seçili renk toggle (butona dokun → renk popup'ı aç/kapa)
        StudioButton(selected = popupState.value == Popup.COLOR, size = 44.dp, onClick = remember { { togglePopup(popupState, menuOpenState, showDockState, Popup.COLOR) } }) { Text("🎨") }
        val openImage = remember(imagePicker) { { imagePicker.launch(arrayOf("image/*")) } }
        StudioButton(selected = false, size = 44.dp, onClick = openImage) { Text("📥") }
        // With no reference bitmap, a tap opens the picker for any image type; once a bitmap
        // exists, taps only flip its visibility. The button is lit only when a bitmap is loaded
        // and visible, and any open popup is closed first.
        StudioButton(selected = refBitmapState.value != null && refVisibleState.value, size = 44.dp, onClick = remember(refPicker) { { popupState.value = Popup.NONE; if (refBitmapState.value == null) refPicker.launch(arrayOf("image/*")) else refVisibleState.value = !refVisibleState.value } }) { Text("📷") }

        // Tapping the active tool's button sets Tool.NONE, and tapping any other sets this tool;
        // if no view is attached, nothing changes.
        StudioButton(selected = toolState.value == Tool.PICKER, size = 44.dp, onClick = remember { { popupState.value = Popup.NONE; viewState.value?.setTool(if (toolState.value == Tool.PICKER) Tool.NONE else Tool.PICKER) } }) { Text("🗺") }
        StudioButton(selected = toolState.value == Tool.REFORM, size = 44.dp, onClick = remember { { popupState.value = Popup.NONE; viewState.value?.setTool(if (toolState.value == Tool.REFORM) Tool.NONE else Tool.REFORM) } }) { Text("⎚") }
        StudioButton(selected = popupState.value == Popup.WATER, size = 44.dp, onClick = remember { { togglePopup(popupState, menuOpenState, showDockState, Popup.WATER) } }) { Text("💧") }
        // Stays lit while animation is enabled, even after its popup is closed.
        StudioButton(selected = popupState.value == Popup.ANIM || animCfgState.value.enabled, size = 44.dp, onClick = remember { { togglePopup(popupState, menuOpenState, showDockState, Popup.ANIM) } }) { Text("🎬") }
        // Stays lit whenever the pixel cell size is positive, so a value of 0 means pixel mode is
        // off.
        StudioButton(selected = popupState.value == Popup.PIXEL || pixelCellState.intValue > 0, size = 44.dp, onClick = remember { { togglePopup(popupState, menuOpenState, showDockState, Popup.PIXEL) } }) { Text("🅿") }
        StudioButton(selected = popupState.value == Popup.SMOOTH, size = 44.dp, onClick = remember { { togglePopup(popupState, menuOpenState, showDockState, Popup.SMOOTH) } }) { Text("〰") }
        StudioButton(selected = toolState.value == Tool.SELECT, size = 44.dp, onClick = remember { { popupState.value = Popup.NONE; viewState.value?.setTool(if (toolState.value == Tool.SELECT) Tool.NONE else Tool.SELECT) } }) { Text("⬚") }
        StudioButton(selected = toolState.value == Tool.TRANSFORM, size = 44.dp, onClick = remember { { popupState.value = Popup.NONE; viewState.value?.setTool(if (toolState.value == Tool.TRANSFORM) Tool.NONE else Tool.TRANSFORM) } }) { Text("✥") }
        // The toast reads the flag after it is flipped, so it reports the new mode, and the button
        // label follows the same flag.
        StudioButton(selected = stylusOnlyState.value, size = 44.dp, onClick = remember(ctx) { { stylusOnlyState.value = !stylusOnlyState.value; Toast.makeText(ctx, if (stylusOnlyState.value) "Sadece kalem çizer" else "Parmakla da çizilir", Toast.LENGTH_SHORT).show() } }) { Text(if (stylusOnlyState.value) "✍" else "☝") }
        // Does nothing when no DrawingView is held in viewState.
        StudioButton(selected = false, size = 44.dp, onClick = remember { { viewState.value?.resetView() } }) { Text("⤢") }
    }
}
