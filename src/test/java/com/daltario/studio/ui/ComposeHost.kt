package com.daltario.studio.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import com.daltario.studio.canvas.DrawingView
import com.daltario.studio.project.DocData
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLegacyBitmap
import java.nio.Buffer
import java.nio.ByteBuffer

/**
 * Registers androidx's ComponentActivity, which the compose rule launches and the app's manifest
 * does not declare. Runs before the compose rule: `@get:Rule(order = 0)`.
 */
class ComposeHost : TestRule {
    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            val ctx: Context = ApplicationProvider.getApplicationContext()
            val name = ComponentName(ctx, ComponentActivity::class.java)
            shadowOf(ctx.packageManager).addActivityIfNotPresent(name)
            shadowOf(ctx.packageManager).addIntentFilterForActivity(
                name, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
            )
            base.evaluate()
        }
    }
}

/** Legacy graphics copies only 4-byte pixels from a buffer; BrushStore's tips are ALPHA_8 masks. */
@Implements(Bitmap::class)
class Alpha8Bitmap : ShadowLegacyBitmap() {
    @Implementation
    override fun copyPixelsFromBuffer(src: Buffer) {
        if (config != Bitmap.Config.ALPHA_8) return super.copyPixelsFromBuffer(src)
        val b = src as ByteBuffer
        setPixels(IntArray(width * height) { (b.get().toInt() and 0xFF) shl 24 }, 0, width, 0, 0, width, height)
    }
}

/** A DrawingView on [doc], as the drawing screen holds one; it needs no window for the panels' jobs. */
fun drawingView(doc: DocData = DocData.blank(400, 300)) =
    DrawingView(ApplicationProvider.getApplicationContext<Context>()).apply { applyDoc(doc) }
