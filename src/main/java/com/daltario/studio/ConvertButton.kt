/*
 * A text button that clears the convert flag before asking the current view to convert to raster.
 */
package com.daltario.studio

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.daltario.studio.canvas.DrawingView
import com.daltario.studio.ui.Text

@Composable
internal fun ConvertButton(
    showConvertState: MutableState<Boolean>,
    viewState: MutableState<DrawingView?>
) {
    // If no view is attached, the click only clears the flag.
    TextButton(
        onClick = {
            showConvertState.value = false
            viewState.value?.convertToRaster()
        },
    ) { Text(stringResource(R.string.convert)) }
}
