package com.daltario.studio

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.daltario.studio.canvas.BrushStore
import com.daltario.studio.ui.BrushPanel

/**
 * Shows the brush panel; loading a brush opens the document picker for any file type.
 */
class BrushPanelSlot(
    private val store: BrushStore,
    private val launcher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val eraserState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        BrushPanel(
            store = store,
            eraser = eraserState.value,
            onImport = { launcher.launch(arrayOf("*/*")) },
        )
    }
}
