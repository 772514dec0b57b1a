package com.daltario.studio

import com.daltario.studio.project.DocData
import com.daltario.studio.project.ProjectMeta

/** Ana ekranlar: açılış (splash), galeri, açma, süre dolumu ve çizim oturumu. */
sealed interface Screen {
    data object Splash : Screen
    data object Gallery : Screen
    /** Adı verilen çizim açılıyor. */
    data class Opening(val name: String) : Screen
    /** Demo süresi doldu. */
    data object Expired : Screen
    /**
     * This is not a data class, so two Editor screens compare by identity, not by content.
     */
    class Editor(val meta: ProjectMeta, val doc: DocData) : Screen
}
