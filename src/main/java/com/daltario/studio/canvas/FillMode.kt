package com.daltario.studio.canvas

/** Boya modu: üstte boya, altta boya, yalnız mevcut piksellerin üstüne boya. */
enum class FillMode { OVER, UNDER, ATOP }
