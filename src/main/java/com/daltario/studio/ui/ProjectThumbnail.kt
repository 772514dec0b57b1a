package com.daltario.studio.ui

import android.graphics.BitmapFactory

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import com.daltario.studio.project.ProjectMeta
import com.daltario.studio.project.ProjectStore

/**
 * Decodes a project's thumbnail file; returns null if it is missing or
 * cannot be decoded.
 */
suspend fun loadThumbnail(store: ProjectStore, meta: ProjectMeta): ImageBitmap? =
    runCatching {
        // decodeFile gives null for a missing or unreadable file, and runCatching turns any thrown
        // exception into null.
        BitmapFactory.decodeFile(store.thumbFile(meta.id).path)?.asImageBitmap()
    }.getOrNull()
