/*
 * Lists six actions: invert, clear, delete, copy, cut, move.
 */
package com.daltario.studio.canvas

enum class SelAction { INVERT, CLEAR, DELETE, COPY, CUT, MOVE }
