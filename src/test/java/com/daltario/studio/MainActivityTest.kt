/*
 * Runs the whole app under Robolectric on a 1280×800 dp screen and drives it by the texts and
 * content descriptions a user would see: splash, gallery, the new-canvas dialog, the image picker,
 * project menus, the demo badge and the editor. Each test seeds state first when it needs to (a
 * saved project, the demo preferences, a PNG in the cache), then calls start() and waits on
 * visible text. Results are checked two ways: through ProjectStore reading the projects on disk,
 * and through the DrawingView found in the activity's view tree once the editor shows. The
 * scenario is closed after every test.
 */
package com.daltario.studio

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.daltario.studio.canvas.AnimConfig
import com.daltario.studio.canvas.BrushStore
import com.daltario.studio.canvas.DrawingView
import com.daltario.studio.canvas.LayerBlend
import com.daltario.studio.canvas.Stroke
import com.daltario.studio.canvas.StrokePoint
import com.daltario.studio.project.DocData
import com.daltario.studio.project.LayerData
import com.daltario.studio.project.ProjectStore
import com.daltario.studio.ui.I18n
import com.daltario.studio.ui.Lang
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** The app as a user starts it: MainActivity, splash, gallery, editor. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class MainActivityTest {
    /**
     * An empty compose rule launches nothing itself; it attaches to whatever ActivityScenario
     * starts, so a test can write storage and preferences before the UI exists.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Built on the application context, and the tests rely on it listing the same projects the
     * activity creates, renames, duplicates and deletes.
     */
    private val store = ProjectStore(ctx)
    /**
     * Null until start() runs, so close() does nothing for a test that failed before launching.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun close() { scenario?.close() }

    /**
     * The slider preference is written before the launch so the first screen already lays the
     * sliders flat and Compose can reach idle.
     */
    private fun start() {
        flatSliders(ctx)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }
    /**
     * Polls for up to 20 s until some node's text contains the string; substring matching lets a
     * short text like a badge match a longer label, and a timeout fails the test.
     */
    private fun waitFor(text: String) = compose.waitUntil(20_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Needs exactly one node with that text, so it fails if the text is missing or shown twice.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * Searches the view tree on the main thread through onActivity and returns null while the
     * gallery is showing.
     */
    private fun view(): DrawingView? {
        var found: DrawingView? = null
        scenario!!.onActivity { a -> found = findDrawingView(a.window.decorView) }
        return found
    }
    private fun waitForEditor(): DrawingView { compose.waitUntil(20_000) { view() != null }; return view()!! }

    @Test fun splashGoesToTheGallery() {
        start()
        // Checked right after launch, before any waiting, so it proves the gallery is not the
        // first screen.
        assertTrue(compose.onAllNodesWithText("My projects").fetchSemanticsNodes().isEmpty())
        waitFor("My projects")
        compose.onNodeWithText("New canvas").assertExists()
    }

    @Test fun newCanvasFromTheDialogOpensTheEditor() {
        start(); waitFor("New canvas")
        click("New canvas"); click("Pixel-based (raster)"); click("Create")
        val v = waitForEditor()
        assertTrue(v.raster)
        // The new canvas is saved as soon as it is created, under the default name "Canvas 1".
        assertEquals(listOf("Canvas 1"), store.list().map { it.name })
    }

    @Test fun savedProjectIsListedOpenedRenamedDuplicatedAndDeleted() {
        // A project with one two-point stroke is saved before the launch, so the gallery lists it
        // at start.
        val meta = store.create("Deniz", 400, 300)
        val line = Stroke(0xFF000000.toInt(), 6f, false, brush = BrushStore(ctx).byId("ink_studio"))
            .apply { points += listOf(StrokePoint(10f, 10f, 1f, 0f, 0L), StrokePoint(90f, 60f, 1f, 0f, 0L)) }
        store.save(meta, DocData(docW = 400, docH = 300, paperColor = -1, paperVisible = true,
            layers = listOf(LayerData(1, "Katman 1", true, 1f, LayerBlend.NORMAL, false, false, false, listOf(line), null, null, null, null)),
            activeIndex = 0, nameCounter = 2, wetCounter = 1, anim = AnimConfig(), pixelCell = 0, raster = false))
        start(); waitFor("Deniz")

        // With one project there is only one "Menu" node; after the duplicate there are two, which
        // is why the later menu clicks take index 0.
        compose.onNodeWithContentDescription("Menu").performClick(); click("Rename")
        compose.onNode(hasSetTextAction()).performTextReplacement("Okyanus"); click("OK")
        waitFor("Okyanus")
        assertEquals(listOf("Okyanus"), store.list().map { it.name })

        compose.onNodeWithContentDescription("Menu").performClick(); click("Duplicate")
        // The duplicate's name is the source name with a suffix added, and both projects are then
        // in storage.
        waitFor("Okyanus kopyası")
        assertEquals(2, store.list().size)

        compose.onAllNodesWithContentDescription("Menu")[0].performClick(); click("Delete")
        // Cancel has to leave both projects in storage.
        click("Cancel")
        assertEquals(2, store.list().size)
        compose.onAllNodesWithContentDescription("Menu")[0].performClick(); click("Delete")
        // This second "Delete" is the dialog's confirm button.
        click("Delete")
        // Storage is polled here rather than asserted at once.
        compose.waitUntil(10_000) { store.list().size == 1 }

        // Opens the remaining project by name; the editor must still hold the stroke seeded before
        // the launch.
        click(store.list().single().name)
        val v = waitForEditor()
        assertEquals(1, v.captureDoc().layers[0].strokes.size)
    }

    @Test fun aPickedImageStartsAProjectWithThatImageAsALayer() {
        // A 640×480 transparent PNG that the picker result will point to.
        val png = File(ctx.cacheDir, "sea.png").also { ImageIO.write(BufferedImage(640, 480, BufferedImage.TYPE_INT_ARGB), "png", it) }
        start(); waitFor("Start from image")
        click("Start from image")
        // Robolectric's shadow records the picker intent instead of opening a picker, and
        // receiveResult hands back RESULT_OK with the PNG's file Uri as if the user had picked it.
        scenario!!.onActivity { a ->
            val sa = shadowOf(a)
            val req = sa.nextStartedActivityForResult
            sa.receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        }
        val v = waitForEditor()
        assertTrue(v.layerInfos().single().image)
        // The document takes its width and height from the picked image.
        assertEquals(listOf(640, 480), v.captureDoc().let { listOf(it.docW, it.docH) })
        assertEquals(1, store.list().size)
    }

    @Test fun theDemoBadgeShowsTheTimeLeft() {
        start(); waitFor("My projects")
        waitFor("DEMO · 47 sa")
    }

    @Test fun pastFortyEightHoursTheExpiredScreenShowsInsteadOfTheGallery() {
        // A start time 49 hours ago, one hour past the 48 hours named in the test.
        val start = System.currentTimeMillis() - 49 * 3_600_000L
        // commit() writes synchronously, so both values are stored before the activity launches.
        ctx.getSharedPreferences("demo_guard", Context.MODE_PRIVATE).edit().putLong("s", start).putLong("m", start).commit()
        start(); waitFor("Demo süresi doldu")
        assertTrue(compose.onAllNodesWithText("My projects").fetchSemanticsNodes().isEmpty())
    }

    @Test fun aLanguageChosenInTheEditorMenuHoldsAfterARestart() {
        start(); waitFor("New canvas")
        click("New canvas"); click("Create"); waitForEditor()
        compose.onNodeWithContentDescription("Menu").performClick()
        click("Русский")
        compose.onNodeWithContentDescription("Меню").performClick()
        waitFor("Сохранить")
        scenario!!.close()
        // The in-memory language is reset to English before relaunching, so the Russian gallery
        // title can only come from the stored choice.
        I18n.setForTest(Lang.EN)
        start(); waitFor("Мои проекты")
    }
}
