/*
 * Shows the drawing dock inside a PanelStack, whose visibility depends on the panelOpen flag. The
 * class holds no state of its own; its seventeen constructor values are passed unchanged to
 * DrawingDockContent.
 */
package com.daltario.studio

import androidx.compose.runtime.MutableState
import com.daltario.studio.ui.PanelStack

/**
 * Every field is only held and forwarded, so adding a dock dependency means adding it here and at
 * the matching position in the call below.
 */
class DrawingScreenPanel(
    private val projects: com.daltario.studio.project.ProjectStore,
    private val ctx: android.content.Context,
    private val mainHandler: android.os.Handler,
    private val imagePicker: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, android.net.Uri?>,
    private val refPicker: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, android.net.Uri?>,
    private val view: MutableState<com.daltario.studio.canvas.DrawingView?>,
    private val dirty: MutableState<Boolean>,
    private val projectMeta: MutableState<com.daltario.studio.project.ProjectMeta>,
    private val popup: MutableState<Popup>,
    private val menuOpen: MutableState<Boolean>,
    private val showDock: MutableState<Boolean>,
    private val refBitmap: MutableState<android.graphics.Bitmap?>,
    private val refVisible: MutableState<Boolean>,
    private val toolState: MutableState<com.daltario.studio.canvas.Tool>,
    private val animCfg: MutableState<com.daltario.studio.canvas.AnimConfig>,
    private val pixelCell: androidx.compose.runtime.MutableIntState,
    private val stylusOnly: MutableState<Boolean>,
) {
    /**
     * A new DrawingDockContent is built on every recomposition of this function and invoked at
     * once through (), so it must not keep state that has to survive recomposition.
     */
    @androidx.compose.runtime.Composable
    fun Content(panelOpen: Boolean) {
        PanelStack(panelOpen) {
            // Positional arguments must follow DrawingDockContent's parameter order. The two pickers
            // share a type, as do the five Boolean states, so a swap still compiles.
            DrawingDockContent(
                projects, ctx, mainHandler, imagePicker, refPicker, view, dirty,
                projectMeta, popup, menuOpen, showDock, refBitmap, refVisible,
                toolState, animCfg, pixelCell, stylusOnly,
            )()
        }
    }
}
