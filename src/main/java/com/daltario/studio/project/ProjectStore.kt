/*
 * Keeps each project in its own folder, named by a short random id, holding a key=value meta.txt,
 * the drawing and a PNG thumbnail. Listing, renaming and duplicating all start from meta.txt, so
 * folders without it are skipped. A new project has only metadata, and load returns a blank
 * document of the stored size while project.ink is absent. save writes the drawing, then the
 * thumbnail, then fresh metadata.
 */
package com.daltario.studio.project

import android.content.Context
import android.graphics.Bitmap
import com.daltario.studio.canvas.Brush
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/**
 * Projects stored in the app's internal files dir, each in its own folder
 *   <filesDir>/projects/<id>/{project.ink, meta.txt, thumb.png}
 */
class ProjectStore(context: Context) {
    /**
     * Created up front; create only makes the per-project subfolder beneath it.
     */
    private val root: File = File(context.filesDir, "projects").also { it.mkdirs() }

    fun dir(id: String): File = File(root, id)

    /**
     * A null from listFiles gives an empty list; newest modified comes first.
     */
    fun list(): List<ProjectMeta> =
        root.listFiles { f -> f.isDirectory }
            ?.mapNotNull { readMeta(it) }
            ?.sortedByDescending { it.modified }
            ?: emptyList()

    fun create(name: String, w: Int, h: Int): ProjectMeta {
        // First 12 characters of a UUID string: 8 hex digits, a hyphen and 3 hex digits.
        val id = UUID.randomUUID().toString().take(12)
        val now = System.currentTimeMillis()
        val meta = ProjectMeta(id, clean(name), now, now, w, h)
        dir(id).mkdirs()
        writeMeta(meta)
        return meta
    }

    fun load(meta: ProjectMeta, brushById: (String) -> Brush): DocData {
        return if (File(dir(meta.id), "project.ink").exists())
            ProjectIO.read(dir(meta.id), brushById)
        else DocData.blank(meta.w, meta.h)
    }

    fun save(meta: ProjectMeta, doc: DocData): ProjectMeta {
        val d = dir(meta.id)
        ProjectIO.write(d, doc)
        // thumbnail (small flattened preview)
        val bmp = Flatten.render(doc, 520)
        try {
            FileOutputStream(File(d, "thumb.png")).use { out -> bmp.compress(Bitmap.CompressFormat.PNG, 90, out) }
        } finally {
            // Freed in finally, so the bitmap is released even if writing the PNG throws.
            bmp.recycle()
        }
        // Size comes from the document, not the old metadata; created is kept.
        val updated = ProjectMeta(meta.id, meta.name, meta.created, System.currentTimeMillis(), doc.docW, doc.docH)
        writeMeta(updated)
        return updated
    }

    fun thumbFile(id: String): File = File(dir(id), "thumb.png")

    fun rename(id: String, name: String) {
        val m = readMeta(dir(id)) ?: return
        writeMeta(ProjectMeta(m.id, clean(name), m.created, m.modified, m.w, m.h))
    }

    fun delete(id: String) {
        dir(id).deleteRecursively()
    }

    fun duplicate(id: String): ProjectMeta? {
        val src = readMeta(dir(id)) ?: return null
        val newId = UUID.randomUUID().toString().take(12)
        // The copied meta.txt is overwritten just below with the new name and times.
        dir(id).copyRecursively(dir(newId), overwrite = true)
        val now = System.currentTimeMillis()
        val m = ProjectMeta(newId, clean(src.name + " kopyası"), now, now, src.w, src.h)
        writeMeta(m)
        return m
    }

    /**
     * Line breaks become spaces because meta.txt is parsed one line per field; blank names become
     * "Adsız", and the result is cut to 60 characters, e.g. " \n " gives "Adsız".
     */
    private fun clean(s: String) = s.replace('\n', ' ').replace('\r', ' ').trim().ifEmpty { "Adsız" }.take(60)

    private fun writeMeta(m: ProjectMeta) {
        File(dir(m.id), "meta.txt").writeText(
            "name=${m.name}\ncreated=${m.created}\nmodified=${m.modified}\nw=${m.w}\nh=${m.h}\n",
            Charsets.UTF_8,
        )
    }

    private fun readMeta(d: File): ProjectMeta? {
        val f = File(d, "meta.txt")
        if (!f.exists()) return null
        val kv = HashMap<String, String>()
        f.readLines(Charsets.UTF_8).forEach { ln ->
            val i = ln.indexOf('='); if (i > 0) kv[ln.substring(0, i)] = ln.substring(i + 1)
        }
        return ProjectMeta(
            id = d.name,
            name = kv["name"] ?: "Adsız",
            created = kv["created"]?.toLongOrNull() ?: 0L,
            modified = kv["modified"]?.toLongOrNull() ?: 0L,
            w = kv["w"]?.toIntOrNull() ?: 2048,
            h = kv["h"]?.toIntOrNull() ?: 1536,
        )
    }
}
