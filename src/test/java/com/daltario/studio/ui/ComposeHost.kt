package com.daltario.studio.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import com.daltario.studio.canvas.DrawingView
import com.daltario.studio.project.DocData
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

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

/** A DrawingView on [doc], as the drawing screen holds one; it needs no window for the panels' jobs. */
fun drawingView(doc: DocData = DocData.blank(400, 300)) =
    DrawingView(ApplicationProvider.getApplicationContext<Context>()).apply { applyDoc(doc) }
