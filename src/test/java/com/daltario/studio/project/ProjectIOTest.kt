/*
 * Checks that ProjectIO.read accepts an old format version and refuses a newer one. It writes
 * project files field by field in the layout the reader expects. The ink helper writes a
 * gzip-compressed data stream into a fresh temporary folder: first the header, then whatever body
 * the test appends. It returns the folder, which read then takes.
 */
package com.daltario.studio.project

import com.daltario.studio.canvas.AnimConfig
import com.daltario.studio.canvas.AnimRole
import com.daltario.studio.canvas.Brush
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.DataOutputStream
import java.io.File
import java.util.zip.GZIPOutputStream

@RunWith(RobolectricTestRunner::class)
class ProjectIOTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Writes the fixed leading int and the version, then the caller's fields, into ProjectIO.FILE
     * inside a new folder. use closes the gzip stream so its trailer is written before read opens
     * the file.
     */
    private fun ink(version: Int, body: DataOutputStream.() -> Unit): File = tmp.newFolder().also { d ->
        DataOutputStream(GZIPOutputStream(File(d, ProjectIO.FILE).outputStream())).use {
            it.writeInt(1229867865); it.writeInt(version); it.body()
        }
    }

    @Test fun versionOneFileReadsWithDefaultsAndNewerIsRefused() {
        val v1 = ink(1) {
            // The asserts show that pixelCell, raster and anim are missing from this layout, so
            // read must fill them with their defaults.
            writeInt(30); writeInt(20); writeInt(-1); writeBoolean(true); writeInt(2); writeInt(1); writeInt(0)
            writeInt(1) // layers
            writeInt(7); writeUTF("Eski"); writeBoolean(true); writeFloat(1f); writeInt(0)
            writeBoolean(false); writeBoolean(false); writeBoolean(false)
            writeBoolean(false); writeByte(0) // no image, not wet
            writeInt(1) // one stroke, without the v3 cell field
            writeByte(0); writeInt(-16777216); writeFloat(5f); writeBoolean(false); writeFloat(1f)
            writeUTF("round"); writeInt(3); writeBoolean(false)
            writeInt(1); writeFloat(4f); writeFloat(6f); writeFloat(0.7f); writeFloat(0f)
        }
        // The lambda turns a stored brush id into a Brush; here every id maps to ROUND.
        val doc = ProjectIO.read(v1) { Brush.ROUND }
        assertEquals(listOf(30, 20, 0, false), listOf(doc.docW, doc.docH, doc.pixelCell, doc.raster))
        assertEquals(AnimConfig(), doc.anim)
        val l = doc.layers.single()
        assertEquals(listOf(7, "Eski", AnimRole.FRAME, 0), listOf(l.id, l.name, l.role, l.hold))
        val s = l.strokes.single()
        // cell reads as 0 because this stroke carries no cell field.
        assertEquals(listOf(5f, 3, 0, 4f, 6f, 0.7f), listOf(s.size, s.seed, s.cell, s.points[0].x, s.points[0].y, s.points[0].pressure))

        // Version 5 must be refused with IllegalArgumentException rather than read as far as its
        // two-int body goes.
        val v5 = ink(5) { writeInt(30); writeInt(20) }
        assertThrows(IllegalArgumentException::class.java) { ProjectIO.read(v5) { Brush.ROUND } }
    }
}
