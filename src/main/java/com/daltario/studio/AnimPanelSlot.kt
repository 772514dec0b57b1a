/*
 * Builds the animation panel from shared Compose states: each recomposition reads the animation
 * config and counts frame layers, and the panel's callbacks start GIF or PNG-sequence export with
 * the context, view state, project metadata and main handler, or close the panel by setting the
 * popup state to NONE.
 */
package com.daltario.studio

import android.content.Context
import android.os.Handler

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.daltario.studio.canvas.AnimConfig
import com.daltario.studio.canvas.AnimRole
import com.daltario.studio.canvas.DrawingView
import com.daltario.studio.canvas.LayerInfo
import com.daltario.studio.project.ProjectMeta
import com.daltario.studio.ui.AnimPanel

/**
 * Shows the animation panel with the number of frame layers and the export actions.
 */
class AnimPanelSlot(
    private val view: DrawingView,
    private val context: Context,
    private val mainHandler: Handler,
    private val animCfgState: MutableState<AnimConfig>,
    private val layersState: MutableState<List<LayerInfo>>,
    private val viewState: MutableState<DrawingView?>,
    private val projectMetaState: MutableState<ProjectMeta>,
    private val popupState: MutableState<Popup>,
) {
    @Composable
    operator fun invoke() {
        val cfg = animCfgState.value
        // Counts only layers whose role is FRAME, so three layers of which two are frames give 2,
        // and an empty layer list gives 0.
        val frameCnt = layersState.value.count { it.role == AnimRole.FRAME }
        AnimPanel(
            view = view,
            cfg = cfg,
            frameCount = frameCnt,
            onGif = { exportGif(context, viewState, projectMetaState, mainHandler) },
            onPngSeq = { exportPngSeq(context, viewState, projectMetaState, mainHandler) },
            onClose = { popupState.value = Popup.NONE },
        )
    }
}
