package com.daltario.studio.canvas

/** How a new selection shape combines with the existing one. */
enum class SelOp { REPLACE, ADD, SUBTRACT }
