/*
 * Adapts a cancellable continuation into a bitmap callback, so a suspending caller can await a
 * callback-based layer render as an ImageBitmap.
 */
package com.daltario.studio.ui

import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/** Resumes [cont] with the rendered layer bitmap while it is still active. */
internal class LayerThumbResume(private val cont: CancellableContinuation<ImageBitmap>) : (Bitmap) -> Unit {
    override fun invoke(b: Bitmap) {
        // The isActive check drops a bitmap that arrives after cancellation or after an earlier
        // resume; a second resume would throw.
        if (cont.isActive) cont.resume(b.asImageBitmap())
    }
}
