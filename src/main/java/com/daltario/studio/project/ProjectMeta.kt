package com.daltario.studio.project

/** Proje özeti: kimlik, ad, oluşturma/düzenleme zamanı ve boyut. */
class ProjectMeta(
    val id: String,
    val name: String,
    val created: Long,
    val modified: Long,
    val w: Int,
    val h: Int
)
