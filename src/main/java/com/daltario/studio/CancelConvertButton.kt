/*
 * Renders a text button that closes the convert UI by setting the shared showConvert flag to
 * false.
 */
package com.daltario.studio

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.daltario.studio.ui.Text

@Composable
fun CancelConvertButton(showConvert: MutableState<Boolean>) {
    TextButton(
        onClick = { showConvert.value = false }
    ) {
        Text("Vazgeç")
    }
}
