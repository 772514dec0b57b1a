package com.daltario.studio

import android.content.Context
import android.net.Uri
import com.daltario.studio.project.DocData
import com.daltario.studio.project.MediaUtil
import com.daltario.studio.project.ProjectMeta
import com.daltario.studio.project.ProjectStore

/** Görsel içe aktarımı: görseli çözer ve ondan yeni bir proje oluşturur; çözülemezse null döner. */
internal suspend fun importImageProject(
    context: Context, uri: Uri, store: ProjectStore,
): Pair<DocData, ProjectMeta>? {
    // The function returns before any project is created, so a failed decode leaves no empty
    // project.
    val bmp = MediaUtil.decodeImage(context, uri, 4096) ?: return null
    val doc = DocData.fromImage(bmp)
    // The project uses the decoded document's size, not the source image's size.
    val meta = store.create("Görsel projesi", doc.docW, doc.docH)
    return doc to meta
}
