package com.daltario.studio.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltario.studio.project.ProjectMeta
import com.daltario.studio.project.ProjectStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A gallery tile: the thumbnail and the name. A tap opens the project; its menu opens, renames, duplicates or deletes it. */
@Composable
fun ProjectCard(
    meta: ProjectMeta,
    store: ProjectStore,
    onOpen: () -> Unit,
    onRename: () -> Unit,
    onDuplicate: () -> Unit,
    onDelete: () -> Unit,
) {
    // Saving rewrites the thumbnail, so a newer modified time loads it again.
    val thumb by produceState<ImageBitmap?>(null, meta.id, meta.modified) {
        value = withContext(Dispatchers.IO) { loadThumbnail(store, meta) }
    }
    var menu by remember { mutableStateOf(false) }
    Column(Modifier.clip(RoundedCornerShape(14.dp)).background(StudioCard).clickable(onClick = onOpen).padding(8.dp)) {
        Box(
            Modifier.fillMaxWidth().aspectRatio(4f / 3f).clip(RoundedCornerShape(10.dp)).background(StudioLine),
            contentAlignment = Alignment.Center,
        ) {
            thumb?.let { Image(it, meta.name, Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
                ?: Text("Önizleme yok", color = StudioMuted, fontSize = 12.sp)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                meta.name, Modifier.weight(1f).padding(start = 4.dp),
                color = Color.White, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Box {
                Icon(
                    Icons.Filled.MoreVert, I18n.tr("Menü"),
                    Modifier.size(32.dp).clip(CircleShape).clickable { menu = true }.padding(6.dp), tint = StudioMuted,
                )
                DropdownMenu(menu, { menu = false }) {
                    for ((label, act) in listOf("Aç" to onOpen, "Yeniden adlandır" to onRename, "Çoğalt" to onDuplicate, "Sil" to onDelete)) {
                        DropdownMenuItem(text = { Text(label) }, onClick = { menu = false; act() })
                    }
                }
            }
        }
    }
}
